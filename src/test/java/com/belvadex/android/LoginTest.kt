/*
 * Drives login and its exits end to end under Robolectric: each test seeds an account and role
 * documents in Firestore, opens MainActivity and checks which Compose screen shows. usuario builds
 * a signed-out account whose role collection decides the home it reaches, ingresar types
 * credentials and submits, and atrasCierra reports whether Back finishes the activity. A finishing
 * activity proves the current screen is the only back-stack entry. That is how the tests check
 * that Login or Rol left no screen behind.
 */
package com.belvadex.android

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavController
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.auth.standin.GoogleAccountStandIn
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    /** An account with its role document (or none), signed out, and the app on Login. */
    private fun usuario(email: String, coleccion: String?): ActivityScenario<MainActivity> {
        val uid = cuenta(email)
        // Union s1 is seeded in every case, so a member whose sindicatoUid is s1 shows "Sindicato
        // Norte" on her home.
        sembrar("sindicatos/s1", "nombreSindicato" to "Sindicato Norte", "estado" to "aprobado")
        // A null coleccion leaves the account with no role document, which is the case that leads
        // to the role question.
        when (coleccion) {
            "afiliados" -> sembrar("afiliados/$uid", "nombre" to "Ana", "sindicatoUid" to "s1", "estado" to "aprobado")
            "sindicatos" -> sembrar("sindicatos/$uid", "nombreSindicato" to "Sindicato Sur", "estado" to "aprobado")
        }
        // Signing out after seeding makes the app open on Login instead of restoring the session,
        // which anOpenSessionSkipsTheForm shows it would otherwise do.
        FirebaseAuth.getInstance().signOut()
        onboardingHecho()
        return abrirApp()
    }

    /**
     * The default password is the one the seeded accounts sign in with; any other yields the
     * wrong-password message.
     */
    private fun ingresar(email: String, password: String = "secreto123") {
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Contraseña").performTextInput(password)
        compose.onNodeWithText("Iniciar sesión").performScrollTo().performClick()
    }

    /** Back on a screen that is the only entry finishes the activity. */
    private fun atrasCierra(scenario: ActivityScenario<MainActivity>): Boolean {
        var cierra = false
        // isFinishing is read right after Back is dispatched inside onActivity, on the main
        // thread, so the flag reflects that Back press alone.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); cierra = it.isFinishing }
        return cierra
    }

    @Test
    fun aMemberLogsInWithEmailAndReachesHerHome() {
        val app = usuario("ana@x.com", "afiliados")
        ingresar("ana@x.com")
        compose.onNodeWithText("Sindicato Norte").assertExists()
        compose.onNodeWithText("Salir").assertExists()
        // Back closing the app proves Login was dropped from the back stack when the member home
        // was reached.
        assertTrue(atrasCierra(app))
    }

    @Test
    fun aUnionLogsInWithEmailAndReachesItsHome() {
        usuario("sur@x.com", "sindicatos")
        ingresar("sur@x.com")
        compose.onNodeWithText("Sindicato Sur").assertExists()
        compose.onNodeWithText("Cerrar sesión").assertExists()
    }

    @Test
    fun aWrongPasswordAndAnUnknownEmailShowTheirSpanishMessages() {
        usuario("ana@x.com", "afiliados")
        ingresar("ana@x.com", "otra-clave")
        compose.onNodeWithText("Contraseña incorrecta").assertExists()
        // performTextInput appends to the email already typed, turning it into an address with no
        // account while the wrong password stays in its field.
        compose.onNodeWithText("Email").performTextInput("x")
        compose.onNodeWithText("Iniciar sesión").performScrollTo().performClick()
        compose.onNodeWithText("No existe una cuenta con ese email").assertExists()
        // No home bar item appears, so neither failure signed anyone in.
        compose.onNodeWithText("Salir").assertDoesNotExist()
    }

    @Test
    fun theRegisterLinkLeadsToEitherRegistration() {
        onboardingHecho()
        abrirApp()
        compose.onNodeWithText("¿No tenés cuenta? Registrate").performScrollTo().performClick()
        compose.onNodeWithText("Soy afiliado").performClick()
        compose.onNodeWithText("Registrarse como afiliado").assertExists()
        // Volver returns to the role choice, so both registration screens are reached from the
        // same chooser.
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.onNodeWithText("Soy un sindicato").performClick()
        compose.onNodeWithText("Registrar sindicato").assertExists()
    }

    @Test
    fun aNewGoogleUserLogsInAndIsAskedForARole() {
        // With this account set, the Google button signs in a new Firebase user with no role
        // document; googleLoginWithoutAnAccountShowsItsError covers the same button without one.
        GoogleAccountStandIn.account = GoogleAccountStandIn.Account("gabi@gmail.com", "Gabi Paz")
        onboardingHecho()
        abrirApp()
        compose.onNodeWithText("Continuar con Google").performScrollTo().performClick()
        compose.esperar("¿Cómo querés registrarte?")
        assertEquals("gabi@gmail.com", FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test
    fun googleLoginWithoutAnAccountShowsItsError() {
        onboardingHecho()
        abrirApp()
        compose.onNodeWithText("Continuar con Google").performScrollTo().performClick()
        compose.esperar("Error al iniciar sesión con Google")
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun signingInAgainAfterBackFromRolAsksForTheRoleAgain() {
        val app = usuario("gabi@x.com", null)
        ingresar("gabi@x.com")
        compose.onNodeWithText("¿Cómo querés registrarte?").assertExists()
        // Back from the role question returns to Login; signing in again must route to the role
        // question anew rather than staying on Login.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("¿Cómo querés registrarte?").assertDoesNotExist()
        ingresar("gabi@x.com")
        compose.onNodeWithText("¿Cómo querés registrarte?").assertExists()
    }

    @Test
    fun anOpenSessionSkipsTheForm() {
        // No signOut here, so the session from cuenta is restored and the union home shows without
        // the login form.
        val uid = cuenta("sur@x.com")
        sembrar("sindicatos/$uid", "nombreSindicato" to "Sindicato Sur", "estado" to "aprobado")
        onboardingHecho()
        val app = abrirApp()
        compose.onNodeWithText("Sindicato Sur").assertExists()
        compose.onNodeWithText("Iniciar sesión").assertDoesNotExist()
        assertTrue(atrasCierra(app))
    }

    @Test
    fun finishingTheOnboardingWithASessionOpensTheMemberHome() {
        // onboardingHecho is not called, so the app starts on onboarding; the five clicks walk its
        // steps to the end.
        val uid = cuenta("ana@x.com")
        sembrar("sindicatos/s1", "nombreSindicato" to "Sindicato Norte", "estado" to "aprobado")
        sembrar("afiliados/$uid", "nombre" to "Ana", "sindicatoUid" to "s1", "estado" to "aprobado")
        val app = abrirApp()
        compose.onNodeWithText("Ir a los permisos").performScrollTo().performClick()
        compose.onNodeWithText("Continuar").performScrollTo().performClick()
        compose.onNodeWithText("Continuar").performScrollTo().performClick()
        compose.onNodeWithText("Entendido").performScrollTo().performClick()
        compose.onNodeWithText("Empezar").performScrollTo().performClick()
        compose.onNodeWithText("Sindicato Norte").assertExists()
        assertTrue(atrasCierra(app))
    }

    /**
     * Shared by both logout tests: after logging out from the home bar, Login must be the only
     * entry and no Firebase user may remain.
     */
    private fun salirDesde(email: String, coleccion: String, item: String) {
        val app = usuario(email, coleccion)
        ingresar(email)
        compose.onNodeWithText(item).performClick()
        compose.onNodeWithText("Iniciar sesión").assertExists()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(atrasCierra(app))
    }

    @Test
    fun loggingOutFromTheMemberBarLeavesOnlyLogin() = salirDesde("ana@x.com", "afiliados", "Salir")

    @Test
    fun loggingOutFromTheUnionBarLeavesOnlyLogin() = salirDesde("sur@x.com", "sindicatos", "Cerrar sesión")

    @Test
    fun theAdminPanelIsReachedByItsRoute() {
        onboardingHecho()
        // Navigation's explicit deep link: graph id (no route: 0), then the id Navigation gives the route
        val destino = ("android-app://androidx.navigation/" + Screen.PanelAdmin.route).hashCode()
        // NEW_TASK together with CLEAR_TASK makes NavController treat the deep link as a fresh
        // task, so it builds the stack from the graph's start to PanelAdmin.
        abrirApp(Intent(contexto, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra(NavController.KEY_DEEP_LINK_IDS, intArrayOf(0, destino)))
        compose.onNodeWithText("Panel Admin").assertExists()
    }
}
