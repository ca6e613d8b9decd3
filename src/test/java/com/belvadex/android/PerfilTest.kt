/*
 * Checks the member profile, the union profile reached from the member home, and the union-profile
 * ViewModel. abrir seeds union s1 and an approved member with known figures, opens the app on the
 * restored session and taps a home item. uid keeps the member's id for later document reads. Votes
 * get creadaAt days back through hace, so their order and the thirty-vote cap can be checked.
 */
package com.belvadex.android

import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PerfilTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var uid: String
    /**
     * Timestamp dias days before now; the Long literal keeps the product in Long, so hace(10) is
     * 864,000,000 ms back.
     */
    private fun hace(dias: Int) = Timestamp(Date(System.currentTimeMillis() - dias * 86_400_000L))

    /** A signed-in approved member of union s1; the app restores the session on HomeAfiliado and opens [item]. */
    private fun abrir(item: String): ActivityScenario<MainActivity> {
        uid = cuenta("ana@example.com")
        sembrar("sindicatos/s1", "nombreSindicato" to "Choferes Unidos", "descripcion" to "Gremio de choferes",
            "estado" to "aprobado", "email" to "gremio@example.com", "nombreRepresentante" to "Rosa Díaz",
            "afiliados" to 120, "parosRealizados" to 4, "participacionPromedio" to 63)
        sembrar("afiliados/$uid", "sindicatoUid" to "s1", "nombre" to "Ana", "apellido" to "Paz",
            "email" to "ana@example.com", "scoring" to 65, "estado" to "aprobado")
        onboardingHecho()
        val scenario = abrirApp()
        compose.esperar(item)
        compose.onNodeWithText(item).performClick()
        return scenario
    }

    @Test
    fun memberProfileShowsItsDataScoringAndEstado() {
        abrir("Mi perfil")
        compose.esperar("Ana Paz")
        compose.onNodeWithText("ana@example.com").assertExists()
        // The seeded scoring of 65 is shown as-is with the medium-participation message.
        compose.onNodeWithText("65").assertExists()
        compose.onNodeWithText("Participación media. Votá para mejorar tu score.").assertExists()
        compose.onNodeWithText("aprobado").performScrollTo().assertExists()
    }

    @Test
    fun aPhotoUploadReachesStorageAndTheDocumentAndAFailureIsShown() {
        val scenario = abrir("Mi perfil")
        compose.esperar("Ana Paz")
        compose.onNodeWithContentDescription("Cambiar foto de perfil").performClick()
        // A real image file uploads, and its URL ends in the member's perfil.jpg path and is saved
        // as fotoPerfil.
        elegir(scenario, imagen("yo.png"))
        compose.esperar("Foto de perfil actualizada")
        val url = leer("afiliados/$uid")!!["fotoPerfil"] as String
        // The stored URL is a file URI, so its path can be checked as an existing file.
        assertTrue(url.endsWith("afiliados/$uid/perfil.jpg") && File(Uri.parse(url).path!!).isFile)
        // Advancing the Compose clock 3.5 s removes the success message, so the later error text
        // is not confused with it.
        compose.mainClock.advanceTimeBy(3_500)
        compose.onNodeWithText("Foto de perfil actualizada").assertDoesNotExist()
        compose.onNodeWithContentDescription("Cambiar portada").performClick()
        // A URI to a file that does not exist makes the cover upload fail, and the document must
        // stay without fotoPortada.
        elegir(scenario, Uri.fromFile(File(contexto.cacheDir, "no-existe.png")))
        compose.esperar("Error al subir foto de portada")
        assertEquals(null, leer("afiliados/$uid")!!["fotoPortada"])
    }

    @Test
    fun unionProfileListsItsVotesAndOpensOneWithItsReport() {
        sembrar("votaciones/v1", "sindicatoUid" to "s1", "motivo" to "Tarifas bajas", "estado" to "finalizada",
            "votosSi" to 30, "votosNo" to 10, "totalVotos" to 40, "creadaAt" to hace(10),
            "appsAfectadas" to listOf("com.ubercab.driver"),
            "informe" to mapOf("totalAfiliados" to 120, "afiliadosQueVotaron" to 40, "participacionPct" to 33, "adherenciaPct" to 25))
        sembrar("votaciones/v2", "sindicatoUid" to "s1", "motivo" to "Seguro de accidentes", "estado" to "activa",
            "votosSi" to 2, "votosNo" to 1, "creadaAt" to hace(1))
        // A vote of another union must not appear in the list.
        sembrar("votaciones/x", "sindicatoUid" to "otro", "motivo" to "Ajena", "estado" to "activa", "creadaAt" to hace(1))
        abrir("Perfil sindicato")
        compose.esperar("Choferes Unidos")
        compose.onNodeWithText("Mi sindicato").assertExists()
        // participacionPromedio 63 is shown as a percentage.
        compose.onNodeWithText("63%").assertExists()
        compose.verEnLista("Seguro de accidentes")
        compose.verEnLista("Tarifas bajas")
        compose.onNodeWithText("Ajena").assertDoesNotExist()
        compose.onNodeWithText("Tarifas bajas").performClick()
        compose.onNodeWithText("Detalle de votación").assertExists()
        // v1 finished with 30 yes against 10 no and is labelled as an approved strike.
        compose.onNodeWithText("Paro aprobado").assertExists()
        compose.verEnLista("Informe del paro")
        // The report's adherenciaPct 25 and participacionPct 33 are joined into one line.
        compose.verEnLista("Adherencia del 25% · participación del 33%")
        compose.verEnLista("• Uber")
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.onNodeWithText("Mi sindicato").assertExists()
        // Volver closes the detail and returns to the union profile.
        compose.onNodeWithText("Detalle de votación").assertDoesNotExist()
    }

    @Test
    fun unionProfileFailsWithoutAUnionAndKeepsOnlyTheThirtyNewestVotes() {
        uid = cuenta("ana@example.com")
        sembrar("afiliados/$uid", "nombre" to "Ana")
        // The ViewModel loads on construction; a member with no sindicatoUid ends in Error.
        val sinSindicato = SindicatoAfiliadoViewModel()
        idle()
        assertTrue(sinSindicato.state.value is SindicatoPerfilState.Error)
        sembrar("afiliados/$uid", "sindicatoUid" to "s1")
        sembrar("sindicatos/s1", "nombreSindicato" to "Choferes Unidos")
        // Thirty-one votes, with v0 the newest at one day back and v30 the oldest at 31 days; the
        // list keeps m0 to m29, newest first, and drops m30.
        repeat(31) { sembrar("votaciones/v$it", "sindicatoUid" to "s1", "motivo" to "m$it", "creadaAt" to hace(it + 1)) }
        val vm = SindicatoAfiliadoViewModel()
        idle()
        assertEquals((0 until 30).map { "m$it" }, vm.votaciones.value.map { it.motivo })
    }
}
