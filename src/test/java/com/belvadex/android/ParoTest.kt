/*
 * Tests the strike machinery end to end. The accessibility service sends the user to MainActivity
 * when a selected package comes to the front during an active strike. The strike screen and its
 * ViewModel follow the vote's state, and the messaging service shows notifications and stores
 * tokens. Every strike is vote votaciones/v1 of union s1. Tests change its estado and dates in
 * Firestore and call idle so listeners see the change before asserting.
 */
package com.belvadex.android

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ParoTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Two of the packages the seeded strike affects; only the selected ones in servicio's
     * preferences are expected to be blocked.
     */
    private val uber = "com.ubercab.driver"
    private val rappi = "com.grability.rappi"

    /**
     * A Timestamp offset from the real clock, negative for the past; en(1_000) is one second from
     * now.
     */
    private fun en(ms: Long) = Timestamp(Date(System.currentTimeMillis() + ms))

    /**
     * Seeds vote v1 of union s1 with three affected packages, so each test picks which of them the
     * member selected; extra fields follow the defaults.
     */
    private fun votacion(estado: String, vararg campos: Pair<String, Any?>) = sembrar(
        "votaciones/v1", "sindicatoUid" to "s1", "estado" to estado, "nombreSindicato" to "Sindicato Unido",
        "motivo" to "Tarifas justas", "appsAfectadas" to listOf(uber, rappi, "com.android.chrome"), *campos
    )

    /** The service as the system binds it, with the preferences the member home stores. */
    private fun servicio(apps: Set<String>): ServiceController<ParoAccessibilityService> {
        // commit writes synchronously, so the preferences are in place when onServiceConnected
        // reads them right after.
        contexto.getSharedPreferences("paro_app_prefs", Context.MODE_PRIVATE).edit()
            .putString("sindicato_uid", "s1").putStringSet("apps_seleccionadas", apps).commit()
        val c = Robolectric.buildService(ParoAccessibilityService::class.java).create()
        // onServiceConnected is protected and create alone does not call it, so it is invoked by
        // reflection as a system bind would.
        ParoAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(c.get())
        idle()
        return c
    }

    /** A window of [pkg] comes to the front; returns the activity the service started, if any. */
    private fun abre(s: ParoAccessibilityService, pkg: String): Intent? {
        s.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        // nextStartedActivity removes the oldest unconsumed start, so each call sees only what
        // this event launched, or null.
        return shadowOf(contexto as Application).nextStartedActivity
    }

    @Test
    fun aBlockedAppDuringAStrikeOpensTheStrikeScreenUntilTheStrikeEnds() {
        votacion("paro_activo")
        val s = servicio(setOf(uber, "com.android.chrome")).get()
        val abierto = abre(s, uber)!!
        assertEquals(MainActivity::class.java.name, abierto.component!!.className)
        assertTrue(abierto.getBooleanExtra("PARO_ACTIVO", false))
        assertEquals(uber, abierto.getStringExtra("APP_BLOQUEADA"))
        // The second package is affected but not selected, and the browser package is both, yet
        // neither event starts an activity.
        assertNull(abre(s, rappi))
        assertNull(abre(s, "com.android.chrome"))

        // An interruption of the service's feedback leaves it following the strike
        s.onInterrupt()
        idle()
        // Ending the vote in Firestore must still reach the interrupted service's listener, after
        // which the first package opens freely.
        doc("votaciones/v1").update("estado", "finalizada").hecho()
        idle()
        assertNull(abre(s, uber))
    }

    @Test
    fun anApprovedStrikeStartsBlockingWhenItsTimeComes() {
        val s = servicio(emptySet()).get()
        // The app's code reads the real clock, so the start is a second away.
        votacion("paro_aprobado", "fechaParo" to en(1_000))
        idle()
        // Before fechaParo the vote stays paro_aprobado, so nothing is blocked and the service has
        // not changed estado.
        assertNull(abre(s, rappi))
        assertEquals("paro_aprobado", leer("votaciones/v1")!!["estado"])

        // Sleeping past the real start time, then advancing the main looper 30 s, runs what the
        // service posted there; the vote then becomes paro_activo.
        Thread.sleep(1_100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("paro_activo", leer("votaciones/v1")!!["estado"])
        assertEquals(rappi, abre(s, rappi)!!.getStringExtra("APP_BLOQUEADA"))
    }

    @Test
    fun theServiceDestroyedDuringAStrikeRecordsAnUninstall() {
        val uid = cuenta("ana@mail.com")
        // A fechaParo one minute in the past makes the service activate the strike as soon as it
        // connects, as the next assertion checks.
        votacion("paro_aprobado", "fechaParo" to en(-60_000))
        val c = servicio(setOf(uber))
        assertEquals("paro_activo", leer("votaciones/v1")!!["estado"])
        // Destroying the service while the strike is active must write exactly one eventos_scoring
        // document linking member, union and vote.
        c.destroy()
        idle()
        val eventos = FirebaseFirestore.getInstance().collection("eventos_scoring").get().hecho().documents
        assertEquals(1, eventos.size)
        val e = eventos[0]
        assertEquals("desinstalacion_durante_paro", e.getString("tipo"))
        assertEquals(uid, e.getString("afiliadoUid"))
        assertEquals("s1", e.getString("sindicatoUid"))
        assertEquals("v1", e.getString("votacionId"))
    }

    @Test
    fun theStrikeScreenShowsTheStrikeAndLetsTheMemberGoWhenItEnds() {
        val uid = cuenta("ana@mail.com")
        sembrar("afiliados/$uid", "nombre" to "Ana", "estado" to "aprobado", "sindicatoUid" to "s1")
        // finParo two hours ahead gives the strike screen a positive remaining time to show.
        votacion("paro_activo", "finParo" to en(2 * 3_600_000L))
        onboardingHecho()
        // These are the extras the accessibility service puts on its intent, so the app opens on
        // the strike screen for the first package.
        abrirApp(
            Intent(contexto, MainActivity::class.java).putExtra("PARO_ACTIVO", true).putExtra("APP_BLOQUEADA", uber)
        )
        // The vote loads asynchronously; the union name appearing marks the screen as filled.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Sindicato Unido").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Paro en curso").assertExists()
        compose.onNodeWithText("No podés usar Uber durante el paro").assertExists()
        compose.onNodeWithText("Tarifas justas").assertExists()
        compose.onNodeWithText("Tiempo restante").assertExists()

        // Both a finished estado and a past finParo are set here, since the ViewModel test below
        // shows estado alone does not end the strike.
        doc("votaciones/v1").update(mapOf("estado" to "finalizada", "finParo" to en(-1_000))).hecho()
        compose.onNodeWithText("El paro terminó").assertExists()
        compose.onNodeWithText("Continuar").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Hola, Ana!").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theStrikeScreenStopsLoadingWithoutAMemberAndEndsOnlyAfterFinParo() {
        // Without a session, cargar must still end loading instead of leaving the spinner up.
        FirebaseAuth.getInstance().signOut()
        val sinSesion = ParoActivoViewModel()
        sinSesion.cargar(uber)
        idle()
        assertFalse(sinSesion.cargando.value)

        val uid = cuenta("ana@mail.com")
        // A member with no sindicatoUid has no strike to load, and loading must end in that case
        // too.
        sembrar("afiliados/$uid", "nombre" to "Ana")
        val sinSindicato = ParoActivoViewModel()
        sinSindicato.cargar(uber)
        idle()
        assertFalse(sinSindicato.cargando.value)

        // Only a finished strike whose planned end has passed lets the member go.
        sembrar("afiliados/$uid", "nombre" to "Ana", "sindicatoUid" to "s1")
        votacion("paro_activo", "finParo" to en(3_600_000L))
        val vm = ParoActivoViewModel()
        vm.cargar(uber)
        idle()
        // A finished estado alone leaves paroFinalizadoFirestore false while finParo is an hour
        // ahead; moving finParo one second into the past turns it true.
        doc("votaciones/v1").update("estado", "finalizada").hecho()
        idle()
        assertFalse(vm.paroFinalizadoFirestore.value)
        doc("votaciones/v1").update("finParo", en(-1_000)).hecho()
        idle()
        assertTrue(vm.paroFinalizadoFirestore.value)
    }

    @Test
    fun eachMessageTypeIsShownOnItsChannelAndOpensTheApp() {
        // onMessageReceived is called directly, as the messaging library would deliver each
        // message.
        val s = Robolectric.setupService(ParoFirebaseMessagingService::class.java)
        s.onMessageReceived(RemoteMessage(mapOf("tipo" to "nueva_votacion"), RemoteMessage.Notification("Nueva votación", "Votá")))
        s.onMessageReceived(RemoteMessage(mapOf("tipo" to "paro_iniciado", "titulo" to "Empezó el paro", "cuerpo" to "Hasta mañana")))
        s.onMessageReceived(RemoteMessage(mapOf("tipo" to "paro_finalizado")))
        s.onMessageReceived(RemoteMessage(mapOf("titulo" to "Aviso")))
        val nm = shadowOf(contexto.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The notification payload gives the first title, the data titulo the second, a fixed app
        // title the third, and a message without tipo lands on the general channel.
        val esperado = mapOf(
            1001 to ("canal_votaciones" to "Nueva votación"),
            1002 to ("canal_paros" to "Empezó el paro"),
            1003 to ("canal_paros" to "Paro App"),
            1000 to ("canal_general" to "Aviso")
        )
        // Four notifications for four messages means none replaced another under a shared id.
        assertEquals(4, nm.allNotifications.size)
        for ((id, canalTitulo) in esperado) {
            val n = nm.getNotification(id)
            assertEquals(canalTitulo.first, n.channelId)
            assertEquals(canalTitulo.second, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
            assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        }
        // The data cuerpo becomes the notification text.
        assertEquals("Hasta mañana", nm.getNotification(1002).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun aNewTokenIsStoredOnTheMemberOrOnTheUnion() {
        val s = Robolectric.setupService(ParoFirebaseMessagingService::class.java)
        val afiliado = cuenta("ana@mail.com")
        sembrar("afiliados/$afiliado", "nombre" to "Ana")
        s.onNewToken("token-a")
        idle()
        assertEquals("token-a", leer("afiliados/$afiliado")!!["fcmToken"])

        val sindicato = cuenta("gremio@mail.com")
        sembrar("sindicatos/$sindicato", "nombreSindicato" to "Sindicato Unido")
        s.onNewToken("token-s")
        idle()
        assertEquals("token-s", leer("sindicatos/$sindicato")!!["fcmToken"])
        assertEquals("token-a", leer("afiliados/$afiliado")!!["fcmToken"])
    }
}
