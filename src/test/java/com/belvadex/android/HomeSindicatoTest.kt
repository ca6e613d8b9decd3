/*
 * Tests for the union's home, member list and profile editor. sindicato creates the signed-in
 * account and seeds the approved union under its uid; every later helper and assertion reads that
 * uid, so sindicato runs first. abrirHome then marks onboarding done, opens MainActivity and waits
 * for the union name. UI tests scroll with verEnLista before touching lazy-list items, feed picker
 * results through elegir, and read stored documents back to check what each action wrote. The last
 * test drives PerfilSindicatoEditViewModel directly with idle to check its failure path.
 */
package com.belvadex.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HomeSindicatoTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Set by sindicato; the default in votacion reads it at call time, so calling votacion before
     * sindicato throws an uninitialized-property error.
     */
    private lateinit var uid: String
    /** A signed-in approved union. */
    private fun sindicato() {
        uid = cuenta("gremio@example.com")
        sembrar("sindicatos/$uid", "nombreSindicato" to "Choferes Unidos", "descripcion" to "Gremio de choferes",
            "estado" to "aprobado", "email" to "gremio@example.com", "cuit" to "30-11111111-1",
            "nombreRepresentante" to "Rosa Díaz", "telefono" to "1155550000")
    }

    /** The app restores the session and opens HomeSindicato. */
    private fun abrirHome(): ActivityScenario<MainActivity> {
        onboardingHecho()
        return abrirApp().also { compose.esperar("Choferes Unidos") }
    }

    /**
     * Each vote closes an hour from now and carries only totalVotos as its count.
     */
    private fun votacion(id: String, estado: String, totalVotos: Int, sindicato: String = uid) =
        sembrar("votaciones/$id", "sindicatoUid" to sindicato, "estado" to estado, "motivo" to "Tarifas $id",
            "totalVotos" to totalVotos, "cierreVotacion" to Timestamp(Date(System.currentTimeMillis() + 3_600_000)))

    @Test
    fun homeShowsTheUnionWithRecalculatedCountsAndLinksToItsCurrentVote() {
        sindicato()
        // Only the 100 approved members of this union count; the pending member and the other
        // union's member are seeded so they can be left out.
        repeat(100) { sembrar("afiliados/a$it", "sindicatoUid" to uid, "estado" to "aprobado") }
        sembrar("afiliados/p", "sindicatoUid" to uid, "estado" to "pendiente")
        sembrar("afiliados/otro", "sindicatoUid" to "otroGremio", "estado" to "aprobado")
        // Three finished votes of 40, 50 and 60 over 100 members average to 50% participation and
        // count as three strikes. The other union's vote and the active vote are not counted.
        votacion("v1", "finalizada", 40); votacion("v2", "finalizada", 50); votacion("v3", "finalizada", 60)
        votacion("ajena", "finalizada", 100, sindicato = "otroGremio")
        votacion("actual", "activa", 5)
        abrirHome()
        compose.onNodeWithText("Gremio de choferes").assertExists()
        compose.onNodeWithText("✓ Aprobado").assertExists()
        compose.esperar("50%")
        // The recalculated figures are written back to the union document, not only shown on
        // screen.
        assertEquals(mapOf("afiliados" to 100L, "parosRealizados" to 3L, "participacionPromedio" to 50L),
            leer("sindicatos/$uid")!!.filterKeys { it in setOf("afiliados", "parosRealizados", "participacionPromedio") })
        compose.onNodeWithText("100").assertExists()
        // The description changes after the screen is up, so seeing the new text shows the home
        // listens for updates.
        doc("sindicatos/$uid").update("descripcion", "Gremio federal").hecho()
        compose.esperar("Gremio federal")
        compose.onNodeWithText("VOTACIÓN EN CURSO").assertExists()
        // The current vote's card links to the vote screen; once there, the home's share button is
        // gone.
        compose.verEnLista("Ver votación"); compose.onNodeWithText("Ver votación").performClick()
        compose.esperar("Votación")
        compose.onNodeWithText("Compartir link de afiliación").assertDoesNotExist()
    }

    @Test
    fun publishingATextPostAndAPostWithAPickedImage() {
        sindicato()
        val scenario = abrirHome()
        // Each item is scrolled into view first because the lazy list composes only what is on
        // screen.
        compose.verEnLista("Escribí una publicación"); compose.onNodeWithText("Escribí una publicación").performTextInput("Asamblea el lunes")
        compose.verEnLista("Publicar"); compose.onNodeWithText("Publicar").performClick()
        compose.verEnLista("Asamblea el lunes")
        compose.verEnLista("Adjuntar imagen"); compose.onNodeWithText("Adjuntar imagen").performClick()
        elegir(scenario, imagen("cartel.png"))
        // The picked image shows as attached until the post is published; after that the mark
        // disappears.
        compose.onNodeWithText("Imagen adjunta ✓").assertExists()
        compose.verEnLista("Escribí una publicación"); compose.onNodeWithText("Escribí una publicación").performTextInput("Nuestro cartel")
        compose.verEnLista("Publicar"); compose.onNodeWithText("Publicar").performClick()
        compose.verEnLista("Nuestro cartel")
        compose.onNodeWithText("Imagen adjunta ✓").assertDoesNotExist()
        val pubs = doc("sindicatos/$uid").collection("publicaciones").get().hecho().documents.associateBy { it.getString("texto") }
        // A text-only post stores an empty mediaUrl.
        assertEquals("", pubs["Asamblea el lunes"]!!.getString("mediaUrl"))
        val conImagen = pubs["Nuestro cartel"]!!
        assertEquals("image", conImagen.getString("mediaType"))
        // The image post's mediaUrl is a file URI whose bytes match the picked file. Calling
        // imagen again rewrites the same bytes, so the comparison holds.
        assertTrue(File(Uri.parse(conImagen.getString("mediaUrl")).path!!).readBytes().contentEquals(File(imagen("cartel.png").path!!).readBytes()))
    }

    @Test
    fun pullingDownReloadsThePosts() {
        sindicato()
        abrirHome()
        // Seeded after the home has loaded, so the post can only appear through the refresh below.
        sembrar("sindicatos/$uid/publicaciones/p1", "texto" to "Paro confirmado", "timestamp" to Timestamp.now())
        compose.onNode(hasScrollToNodeAction()).performTouchInput { swipeDown() }
        compose.verEnLista("Paro confirmado")
    }

    @Test
    fun tappingTheCoverUploadsThePickedPictureBesideARoundProfilePhoto() {
        sindicato()
        val scenario = abrirHome()
        // The cover picture is stored under a path ending in sindicatos/<uid>/foto_portada.jpg,
        // and the file at that URI must exist.
        compose.onNodeWithContentDescription("Cambiar portada").performClick()
        elegir(scenario, imagen("portada.png"))
        compose.waitForIdle()
        val url = leer("sindicatos/$uid")!!["fotoPortada"] as String
        assertTrue(url.endsWith("sindicatos/$uid/foto_portada.jpg") && File(Uri.parse(url).path!!).isFile)
        // A new fotoPerfil written from outside reaches the screen, and the profile photo's bounds
        // must be as wide as they are tall.
        doc("sindicatos/$uid").update("fotoPerfil", imagen("logo.png").toString()).hecho()
        val foto = compose.onNodeWithContentDescription("Foto perfil").getUnclippedBoundsInRoot()
        assertEquals(foto.right - foto.left, foto.bottom - foto.top)
    }

    @Test
    fun shareButtonSendsTheAffiliationLinkThroughAChooser() {
        sindicato()
        abrirHome()
        compose.verEnLista("Compartir link de afiliación"); compose.onNodeWithText("Compartir link de afiliación").performClick()
        // The share action starts a chooser from the Application, captured through its shadow; the
        // wrapped intent must be an ACTION_SEND whose text holds the affiliation link with this
        // union's uid.
        val chooser = shadowOf(contexto as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val envio = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://sindicatos.example/afiliarse?sindicato=$uid"))
    }

    /**
     * A 1000 dp tall screen fits all the member rows, so their vertical positions can be compared.
     */
    @Test @Config(qualifiers = "h1000dp")
    fun membersAreListedByScoringNarrowedBySearchAndRefreshed() {
        sindicato()
        sembrar("afiliados/a1", "sindicatoUid" to uid, "nombre" to "Ana", "apellido" to "Paz", "localidad" to "Lanús", "scoring" to 40, "estado" to "aprobado")
        sembrar("afiliados/a2", "sindicatoUid" to uid, "nombre" to "Beto", "apellido" to "Ruiz", "localidad" to "Quilmes", "scoring" to 90, "estado" to "pendiente")
        sembrar("afiliados/a3", "sindicatoUid" to uid, "nombre" to "Carla", "apellido" to "Sosa", "localidad" to "Morón", "scoring" to 70, "estado" to "aprobado")
        sembrar("afiliados/x", "sindicatoUid" to "otroGremio", "nombre" to "Ajeno", "apellido" to "Otro")
        abrirHome()
        compose.onNodeWithText("Afiliados").performClick()
        compose.esperar("Ana Paz")
        val arriba = { n: String -> compose.onNodeWithText(n).fetchSemanticsNode().boundsInRoot.top }
        // Members are ordered by scoring, highest first: Beto 90, Carla 70, Ana 40. Beto is
        // pending and is still listed, while the other union's member is not.
        assertTrue(arriba("Beto Ruiz") < arriba("Carla Sosa") && arriba("Carla Sosa") < arriba("Ana Paz"))
        compose.onNodeWithText("Quilmes").assertExists()
        compose.onNodeWithText("Ajeno Otro").assertDoesNotExist()
        // Lowercase "carla" matches Carla Sosa, so the search ignores case.
        compose.onNodeWithText("Buscar afiliado").performTextInput("carla")
        compose.onNodeWithText("Carla Sosa").assertExists()
        compose.onNodeWithText("Ana Paz").assertDoesNotExist()
        compose.onNodeWithText("Buscar afiliado").performTextClearance()
        // Dora appears only after the Actualizar button reloads the list.
        sembrar("afiliados/a4", "sindicatoUid" to uid, "nombre" to "Dora", "apellido" to "Vera", "scoring" to 100)
        compose.onNodeWithContentDescription("Actualizar").performClick()
        compose.esperar("Dora Vera")
    }

    @Test
    fun editingTheProfileSavesTheFourFieldsAndUploadsAPhoto() {
        sindicato()
        val scenario = abrirHome()
        compose.onNodeWithText("Editar perfil").performClick()
        // The editor loads the stored CUIT and representative into its fields.
        compose.esperar("30-11111111-1")
        compose.onNodeWithText("Rosa Díaz").assertExists()
        // Only the name and phone are retyped; the description and representative keep their
        // loaded values, and all four fields are saved.
        compose.onNodeWithText("Nombre del sindicato").performTextClearance()
        compose.onNodeWithText("Nombre del sindicato").performTextInput("Choferes Federados")
        compose.onNodeWithText("Teléfono").performTextClearance()
        compose.onNodeWithText("Teléfono").performTextInput("1144440000")
        compose.onNodeWithText("Guardar cambios").performScrollTo().performClick()
        compose.esperar("Cambios guardados")
        val d = leer("sindicatos/$uid")!!
        assertEquals(listOf("Choferes Federados", "Gremio de choferes", "Rosa Díaz", "1144440000"),
            listOf(d["nombreSindicato"], d["descripcion"], d["nombreRepresentante"], d["telefono"]))
        // Picking a logo uploads it and stores a fotoPerfil URI that points to an existing file.
        compose.onNodeWithText("Cambiar foto de perfil").performScrollTo().performClick()
        elegir(scenario, imagen("logo.png"))
        compose.esperar("Foto de perfil actualizada")
        assertTrue(File(Uri.parse(leer("sindicatos/$uid")!!["fotoPerfil"] as String).path!!).isFile)
    }

    @Test
    fun savingAProfileWhoseDocumentIsGoneReportsTheError() {
        sindicato()
        // Built directly; idle lets it load the union before the document is deleted.
        val vm = PerfilSindicatoEditViewModel()
        idle()
        doc("sindicatos/$uid").delete().hecho()
        // Saving against a deleted document fails: the message reports the error, the document is
        // not recreated, and guardando goes back to false.
        vm.guardarCambios("X", "", "", "")
        idle()
        assertEquals("Error al guardar cambios", vm.mensajeExito.value)
        assertEquals(null, leer("sindicatos/$uid"))
        assertEquals(false, vm.guardando.value)
    }
}
