/*
 * Checks the subscription screen of an approved member whose subscription ran out a day ago. Each
 * pay button opens a billing link, paying leaves the stored expiry as it was, and failures show an
 * error that can be closed. abrirSuscripcion signs the member in, seeds the afiliado document and
 * waits for the home before opening the screen, so it runs first in each test.
 */
package com.belvadex.android

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import com.google.firebase.functions.FirebaseFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SuscripcionTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * One day, 86,400,000 ms, before the test starts, so the subscription is already expired.
     */
    private val vencida = Timestamp(Date(System.currentTimeMillis() - 86_400_000L))

    /**
     * Nullable here because the error test checks that no activity was started.
     */
    private fun siguienteActividad(): Intent? = shadowOf(contexto as android.app.Application).nextStartedActivity

    /** A member signed in, the app opened on the member home, then the subscription screen. */
    private fun abrirSuscripcion(): String {
        val uid = cuenta("ana@mail.com")
        sembrar("afiliados/$uid", "nombre" to "Ana", "estado" to "aprobado", "fechaVencimientoSuscripcion" to vencida)
        onboardingHecho()
        abrirApp()
        compose.esperar("Suscripción")
        compose.onNodeWithText("Suscripción").performScrollTo().performClick()
        compose.esperar("Pagar en pesos (ARS)")
        return uid
    }

    @Test
    fun payingInEachCurrencyOpensTheBillingLinkAndLeavesTheExpiryAlone() {
        val uid = abrirSuscripcion()
        compose.onNodeWithText("Pagar en pesos (ARS)").performScrollTo().performClick()
        compose.waitForIdle()
        // waitForIdle lets the link request finish before the started intent is read.
        val ars = siguienteActividad()!!
        assertEquals(Intent.ACTION_VIEW, ars.action)
        // The currency travels as moneda in the query; the value of preferencia is not checked.
        assertTrue(ars.dataString!!.startsWith("http://localhost:8080/pago?moneda=ARS&preferencia="))
        compose.onNodeWithText("Pagar en dólares (USD)").performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(siguienteActividad()!!.dataString!!.startsWith("http://localhost:8080/pago?moneda=USD&preferencia="))

        // Opening the link leaves fechaVencimientoSuscripcion unchanged, so the expiry is not
        // extended on the device.
        assertEquals(vencida, leer("afiliados/$uid")!!["fechaVencimientoSuscripcion"])
        compose.onNodeWithContentDescription("Volver").performClick()
        // The home shows the expiry with the same dd/MM/yyyy pattern in the default locale.
        val fecha = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(vencida.toDate())
        compose.esperar("Suscripción vencida el $fecha")
    }

    @Test
    fun paymentErrorsAreShownAndCanBeClosed() {
        abrirSuscripcion()
        // With failWith set, the payment call fails and the screen shows the connection error.
        FirebaseFunctions.failWith = FirebaseException("UNAVAILABLE")
        compose.onNodeWithText("Pagar en pesos (ARS)").performScrollTo().performClick()
        compose.onNodeWithText("Error al conectar con el servidor de pagos").assertExists()
        compose.onNodeWithContentDescription("Cerrar").performClick()
        compose.onNodeWithText("Error al conectar con el servidor de pagos").assertDoesNotExist()

        FirebaseFunctions.failWith = null
        // An answer without an init point gives its own message and opens nothing.
        FirebaseFunctions.omitInitPoint = true
        compose.onNodeWithText("Pagar en dólares (USD)").performScrollTo().performClick()
        compose.onNodeWithText("No se pudo obtener el link de pago").assertExists()
        assertNull(siguienteActividad())
    }
}
