/*
 * Drives the registration screens through MainActivity with Compose test actions under
 * Robolectric, for both unions and members. After each flow it reads back what was stored in
 * Firestore, Firebase Auth and the files directory. Each flow test seeds its unions with sembrar,
 * marks onboarding done and opens the app before the first tap. The small helpers scroll before
 * acting because these forms are longer than the screen. pasos2a4 and afiliadoGuardado are shared
 * by the email and Google member tests, so both walk through and check the same steps.
 */
package com.belvadex.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.auth.standin.GoogleAccountStandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RegistroTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val compose = createEmptyComposeRule()


    /**
     * These are package names because the forms store packages, not the visible app names, in
     * appsRepresentadas and appsSeleccionadas.
     */
    private val uber = "com.ubercab.driver"
    private val rappi = "com.rappi.storekeeper"

    /**
     * performScrollTo comes first so a field below the fold is brought into view before it is
     * clicked or typed into.
     */
    private fun tocar(texto: String) = compose.onNodeWithText(texto).performScrollTo().performClick()
    private fun escribir(campo: String, texto: String) = compose.onNodeWithText(campo).performScrollTo().performTextInput(texto)
    private fun ve(texto: String) = compose.onNodeWithText(texto).assertExists()

    /**
     * The name-based elegir passes imagen(nombre) to the other overload, the same one that takes
     * the unreadable Uri.
     */
    private fun elegir(app: ActivityScenario<MainActivity>, nombre: String) = elegir(app, imagen(nombre))

    /**
     * True only when path names a regular file under filesDir/storage-standin, which is where
     * these tests look for uploaded files.
     */
    private fun guardado(path: String) = File(contexto.filesDir, "storage-standin/$path").isFile

    /** A file that was picked but can no longer be read. */
    private val ilegible: Uri get() = Uri.fromFile(File(contexto.cacheDir, "no-existe.png"))

    /**
     * Seeds two unions. s1 is approved with Uber and Rappi, so members can pick it; s2 is pending,
     * and pasos2a4 checks that it is never offered. Then it opens the registration and picks the
     * role.
     */
    private fun registro(rol: String): ActivityScenario<MainActivity> {
        sembrar("sindicatos/s1", "nombreSindicato" to "Sindicato Norte", "estado" to "aprobado", "appsRepresentadas" to listOf(uber, rappi))
        sembrar("sindicatos/s2", "nombreSindicato" to "Sindicato Nuevo", "estado" to "pendiente", "appsRepresentadas" to listOf(uber))
        onboardingHecho()
        val app = abrirApp()
        tocar("¿No tenés cuenta? Registrate")
        compose.onNodeWithText(rol).performClick()
        return app
    }

    /**
     * Selects only Uber, which is why the stored appsRepresentadas is listOf(uber).
     */
    private fun textosSindicato(email: String) {
        escribir("Nombre del sindicato", "Sindicato Sur")
        escribir("Descripcion", "Choferes")
        escribir("CUIT del sindicato", "30-1")
        escribir("Nombre completo", "Rosa Paz")
        escribir("Telefono de contacto", "341555")
        escribir("Email", email)
        escribir("Contraseña", "secreto123")
        tocar("Transporte de personas")
        tocar("Uber")
    }

    private fun archivosSindicato(app: ActivityScenario<MainActivity>) {
        tocar("Foto del representante legal"); elegir(app, "rep.png")
        tocar("Acta de constitucion"); elegir(app, "acta.pdf")
        tocar("Resolucion ministerial o inscripcion sindical"); elegir(app, "res.pdf")
    }

    @Test
    fun aUnionRegistersWithItsThreeFilesAndGoesBackToLogin() {
        val app = registro("Soy un sindicato")
        // Sending the empty form first shows that the union name is the first thing checked.
        tocar("Enviar solicitud")
        ve("Ingresa el nombre del sindicato")
        textosSindicato("sur@x.com")
        tocar("Enviar solicitud")
        // With every text valid, the next refusal is the missing representative photo, so files
        // are checked after texts.
        ve("Adjunta la foto del representante")
        archivosSindicato(app)
        // An unreadable acta fails the attempt and takes its new account away, so sending again works
        tocar("Acta de constitucion"); elegir(app, ilegible)
        tocar("Enviar solicitud")
        ve("Error al registrar. Intenta de nuevo")
        assertNull(FirebaseAuth.getInstance().currentUser)
        tocar("Acta de constitucion"); elegir(app, "acta.pdf")
        tocar("Enviar solicitud")
        ve("Solicitud enviada!")
        // The new account's uid is also the id of the union document and the folder of its files.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val s = leer("sindicatos/$uid")!!
        assertEquals(listOf("Sindicato Sur", "Choferes", "30-1", "Rosa Paz", "341555", "sur@x.com", "pendiente", listOf(uber)),
            listOf(s["nombreSindicato"], s["descripcion"], s["cuit"], s["nombreRepresentante"], s["telefono"], s["email"], s["estado"], s["appsRepresentadas"]))
        // The counters start at zero and come back as Long.
        assertEquals(listOf(0L, 0L, 0L), listOf(s["afiliados"], s["parosRealizados"], s["participacionPromedio"]))
        // Each union file is stored under sindicatos/<uid> without an extension, unlike the member
        // files.
        for (f in listOf("acta_constitucion", "resolucion_ministerial", "foto_representante")) assertTrue(f, guardado("sindicatos/$uid/$f"))
        assertTrue((s["actaUrl"] as String).endsWith("sindicatos/$uid/acta_constitucion"))
        compose.onNodeWithText("Volver al login").performClick()
        ve("Iniciar sesión")
    }

    @Test
    fun aUsedEmailIsRefusedOnTheUnionForm() {
        // Creates an account with the same email and signs it out, so the form starts signed out
        // while the address is already taken.
        cuenta("sur@x.com")
        FirebaseAuth.getInstance().signOut()
        val app = registro("Soy un sindicato")
        textosSindicato("sur@x.com")
        archivosSindicato(app)
        tocar("Enviar solicitud")
        ve("Ya existe una cuenta con ese email")
        // Only s1 and s2 from registro are there, so the refused attempt left no union document.
        assertEquals(2, FirebaseFirestore.getInstance().collection("sindicatos").get().hecho().size())
    }

    @Test
    fun aUnionAsksForAMissingAppThroughTheDialog() {
        registro("Soy un sindicato")
        // The email is typed before the dialog opens because the request records it as
        // emailSolicitante.
        escribir("Email", "sur@x.com")
        tocar("No encontras tu app? Solicita que se agregue")
        compose.onNodeWithText("Nombre de la app *").performTextInput("Moto Ya")
        // The dialog has its own "Enviar solicitud" button, so the match is limited to nodes
        // inside a dialog to skip the form's button with the same text.
        compose.onNode(hasText("Enviar solicitud") and hasAnyAncestor(isDialog())).performClick()
        ve("Solicitud enviada. El administrador la revisara.")
        val pedidos = FirebaseFirestore.getInstance().collection("solicitudes_apps").get().hecho().documents
        assertEquals(listOf("Moto Ya", "sur@x.com", "pendiente"),
            pedidos.map { listOf(it.getString("nombreApp"), it.getString("emailSolicitante"), it.getString("estado")) }.single())
    }

    /**
     * Leaves step 1, then steps 2 to 4 with Sindicato Norte found by name, both photos and a capture of Uber and Rappi;
     * with [rappiIlegible] the first send fails on Rappi's capture and the second, with a readable one, goes through.
     */
    private fun pasos2a4(app: ActivityScenario<MainActivity>, rappiIlegible: Boolean = false) {
        // The first tap leaves step 1. The second, with no union chosen, must bring up the union
        // error.
        tocar("Continuar")
        tocar("Continuar")
        ve("Seleccioná un sindicato")
        // The lowercase query matches both seeded names, yet only the approved Sindicato Norte
        // appears.
        escribir("Nombre o ID del sindicato (link de invitación)", "sindicato")
        compose.onNodeWithText("Sindicato Nuevo").assertDoesNotExist()
        tocar("Sindicato Norte")
        tocar("Continuar")
        // Step 3 without photos refuses with the selfie message.
        tocar("Continuar")
        ve("Adjuntá tu selfie")
        tocar("Subir selfie"); elegir(app, "cara.png")
        tocar("Subir DNI"); elegir(app, "dni.png")
        tocar("Continuar")
        tocar("Enviar solicitud")
        ve("Seleccioná al menos una app con la que trabajás")
        tocar("Uber")
        tocar("Subir captura"); elegir(app, "uber.png")
        tocar("Enviar solicitud")
        // One app is not enough; at least two must be selected.
        ve("Seleccioná al menos 2 apps")
        tocar("Rappi")
        tocar("Enviar solicitud")
        ve("Subí la captura de perfil de cada app seleccionada")
        tocar("Subir captura"); if (rappiIlegible) elegir(app, ilegible) else elegir(app, "rappi.png")
        tocar("Enviar solicitud")
        if (rappiIlegible) {
            ve("Error al registrar. Intentá de nuevo")
            // After a pick, the upload button reads "Captura cargada" even for the unreadable
            // file. Index 1 is Rappi's because Uber's button comes first.
            compose.onAllNodesWithText("Captura cargada")[1].performScrollTo().performClick(); elegir(app, "rappi.png")
            tocar("Enviar solicitud")
        }
        ve("¡Solicitud enviada!")
    }

    private fun afiliadoGuardado(email: String, nombre: String) {
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val a = leer("afiliados/$uid")!!
        assertEquals(listOf(nombre, "Paz", email, "Rosario", "s1", 100L, "pendiente", listOf(uber, rappi)),
            listOf(a["nombre"], a["apellido"], a["email"], a["localidad"], a["sindicatoUid"], a["scoring"], a["estado"], a["appsSeleccionadas"]))
        assertEquals(setOf(uber, rappi), (a["capturasApps"] as Map<*, *>).keys)
        // Member files carry .jpg, and each capture is named after its app's package.
        for (f in listOf("foto_cara.jpg", "dni.jpg", "captura_$uber.jpg", "captura_$rappi.jpg")) assertTrue(f, guardado("afiliados/$uid/$f"))
    }

    @Test
    fun aMemberRegistersWithEmailThroughTheFourSteps() {
        val app = registro("Soy afiliado")
        // The 4 dp step bar and the 24 dp below it stand between the step count and the first title
        assertTrue(compose.onNodeWithText("Datos personales").getUnclippedBoundsInRoot().top -
            compose.onNodeWithText("Paso 1 de 4").getUnclippedBoundsInRoot().bottom >= 28.dp)
        tocar("Continuar")
        ve("Ingresá tu nombre")
        escribir("Nombre", "Ana")
        escribir("Apellido", "Paz")
        escribir("Ciudad / Localidad", "Rosario")
        escribir("Email", "ana@x.com")
        escribir("Contraseña", "123")
        tocar("Continuar")
        ve("La contraseña debe tener al menos 6 caracteres")
        // performTextInput adds to the existing text, so the field now holds 123456, six
        // characters, which passes the check.
        escribir("Contraseña", "456")
        // The unreadable Rappi capture makes the first send fail, and the retry then succeeds with
        // the same email.
        pasos2a4(app, rappiIlegible = true)
        afiliadoGuardado("ana@x.com", "Ana")
        compose.onNodeWithText("Ir al inicio de sesión").performClick()
        ve("Iniciar sesión")
    }

    @Test
    fun aGoogleMemberRegistersWithTheGoogleSession() {
        GoogleAccountStandIn.account = GoogleAccountStandIn.Account("gabi@gmail.com", "Gabi Paz")
        sembrar("sindicatos/s1", "nombreSindicato" to "Sindicato Norte", "estado" to "aprobado", "appsRepresentadas" to listOf(uber, rappi))
        onboardingHecho()
        val app = abrirApp()
        tocar("Continuar con Google")
        // Google sign-in answers asynchronously, so the role choice is waited for, up to five
        // seconds, rather than asserted at once.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Soy afiliado").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Soy afiliado").performClick()
        ve("Conectado con Google: gabi@gmail.com")
        // A Google member gets no password field. Name, surname and email come from the account:
        // afiliadoGuardado expects Gabi and Paz, split from the display name Gabi Paz.
        compose.onNodeWithText("Contraseña").assertDoesNotExist()
        escribir("Ciudad / Localidad", "Rosario")
        pasos2a4(app)
        afiliadoGuardado("gabi@gmail.com", "Gabi")
    }

    @Test
    fun unionsAreFoundByNameOrIdOnlyWhenApproved() {
        sembrar("sindicatos/s1", "nombreSindicato" to "Sindicato Norte", "estado" to "aprobado")
        sembrar("sindicatos/s2", "nombreSindicato" to "Norte Nuevo", "estado" to "pendiente")
        // The view model is called directly, and idle() runs between each call and its check so
        // the load has finished before the value is read.
        val vm = RegistroAfiliadoViewModel()
        // Uppercase NORTE still finds Sindicato Norte, so matching ignores case, while the pending
        // Norte Nuevo is left out.
        vm.buscarSindicatos("NORTE"); idle()
        assertEquals(listOf("s1"), vm.sindicatos.value.map { it.uid })
        // A single letter gives an empty list even though both names contain N.
        vm.buscarSindicatos("N"); idle()
        assertTrue(vm.sindicatos.value.isEmpty())
        // A pending union cannot be preselected by id either.
        vm.cargarSindicatoPorId("s2"); idle()
        assertNull(vm.sindicatoPreseleccionado.value)
        vm.cargarSindicatoPorId("s1"); idle()
        assertEquals("Sindicato Norte", vm.sindicatoPreseleccionado.value?.nombreSindicato)
    }

    @Test
    fun theInvitationLinkOpensTheMemberRegistrationWithItsUnion() {
        sembrar("sindicatos/s1", "nombreSindicato" to "Sindicato Norte", "estado" to "aprobado")
        onboardingHecho()
        // The link's sindicato parameter names s1. No registration link is tapped, so this intent
        // alone opens the member form.
        abrirApp(Intent(Intent.ACTION_VIEW, Uri.parse("https://sindicatos.example/afiliarse?sindicato=s1"))
            .setClass(contexto, MainActivity::class.java))
        escribir("Nombre", "Ana")
        escribir("Apellido", "Paz")
        escribir("Ciudad / Localidad", "Rosario")
        escribir("Email", "ana@x.com")
        escribir("Contraseña", "secreto123")
        tocar("Continuar")
        // Step 2 already shows the invited union without any search.
        ve("Sindicato Norte")
        tocar("Continuar")
        ve("Verificación de identidad")
    }
}
