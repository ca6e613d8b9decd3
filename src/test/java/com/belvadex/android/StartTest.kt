/*
 * Starts MainActivity under Robolectric and checks the first screens. These are onboarding with
 * Firebase and App Check set up, the update lock driven by config/global, and the onboarding walk
 * through both permission settings. It also checks the installed-app list. Intents the app starts
 * are read back one at a time from the application's shadow.
 */
package com.belvadex.android

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * nextStartedActivity removes the intent it returns, so each call gives the next activity
     * started after the previous read.
     */
    private fun siguienteActividad(): Intent = shadowOf(contexto as android.app.Application).nextStartedActivity

    @Test
    fun startsOnOnboardingWithFirebaseAndAppCheckSetUp() {
        abrirApp()
        compose.onNodeWithText("Bienvenido a Paro App").assertExists()
        // Exactly one FirebaseApp exists, so startup initializes it once.
        assertEquals(1, FirebaseApp.getApps(contexto).size)
        assertTrue(FirebaseAppCheck.getInstance().installedProviderFactory is PlayIntegrityAppCheckProviderFactory)
    }

    @Test
    fun aNewerRemoteVersionLocksTheAppOnTheUpdateScreen() {
        // A remote versionCode of 2 locks the app, while 1 in the next test does not; versionName
        // only fills the "Versión" label.
        sembrar("config/global", "versionCode" to 2, "versionName" to "1.1")
        abrirApp()
        compose.onNodeWithText("Nueva versión disponible").assertExists()
        compose.onNodeWithText("Versión 1.1").assertExists()
        compose.onNodeWithText("Bienvenido a Paro App").assertDoesNotExist()
        // The download button opens the APK link with ACTION_VIEW.
        compose.onNodeWithText("Descargar actualización").performClick()
        val abierto = siguienteActividad()
        assertEquals(Intent.ACTION_VIEW, abierto.action)
        assertEquals("https://downloads.example/belvadex/belvadex.apk", abierto.dataString)
    }

    @Test
    fun theCurrentVersionShowsTheContent() {
        sembrar("config/global", "versionCode" to 1)
        abrirApp()
        compose.onNodeWithText("Nueva versión disponible").assertDoesNotExist()
        compose.onNodeWithText("Bienvenido a Paro App").assertExists()
    }

    @Test
    fun onboardingOpensBothPermissionSettingsAndFinishesOnLogin() {
        abrirApp()
        compose.onNodeWithText("Entendido, continuar").performScrollTo().performClick()
        compose.onNodeWithText("Acepto los términos").performScrollTo().performClick()
        compose.onNodeWithText("Activar permiso").performScrollTo().performClick()
        val overlay = siguienteActividad()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        // The overlay settings screen is opened for this app's own package through a package: URI.
        assertEquals("package:com.belvadex.android", overlay.dataString)
        compose.onNodeWithText("Continuar").performScrollTo().performClick()
        compose.onNodeWithText("Activar accesibilidad").performScrollTo().performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, siguienteActividad().action)
        compose.onNodeWithText("Continuar").performScrollTo().performClick()
        compose.onNodeWithText("Entendido").performScrollTo().performClick()
        compose.onNodeWithText("¡Todo listo!").assertExists()
        compose.onNodeWithText("Empezar").performScrollTo().performClick()
        compose.onNodeWithText("Iniciar sesión").assertExists()
        // Finishing stores onboarding_completado in paro_app_prefs, not only the change of screen.
        assertTrue(contexto.getSharedPreferences("paro_app_prefs", 0).getBoolean("onboarding_completado", false))
    }

    @Test
    fun skippingLeadsToTheFirstPermissionStep() {
        abrirApp()
        // "Ir a los permisos" skips the informational pages and lands on the overlay permission
        // step.
        compose.onNodeWithText("Ir a los permisos").performScrollTo().performClick()
        compose.onNodeWithText("Permiso: Aparecer sobre otras apps").assertExists()
    }

    @Test
    fun installedAppsAreThePackagesTheDeviceShows() {
        // Robolectric's package manager lists only packages installed through its shadow, so Uber
        // is added here together with its ApplicationInfo.
        shadowOf(contexto.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.ubercab.driver"
            applicationInfo = ApplicationInfo().apply { packageName = "com.ubercab.driver" }
        })
        val apps = getInstalledApps(contexto)
        assertTrue("com.ubercab.driver" in apps)
        // The app's own package is in the list as well.
        assertTrue("com.belvadex.android" in apps)
    }
}
