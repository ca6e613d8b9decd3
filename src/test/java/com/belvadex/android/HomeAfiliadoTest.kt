/*
 * Exercises the member home screen and HomeAfiliadoViewModel against seeded documents. socia
 * creates the signed-in member Ana in union s1, votacion seeds a vote document, and home opens the
 * app and waits for the greeting. UI tests then scroll with ver and tap. Other tests build the
 * view model directly and call idle after each call, so its writes land before they are read back.
 * Every time is an offset from ahora, which keeps countdowns and expiry dates predictable.
 */
package com.belvadex.android

import android.app.Application
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.google.firebase.Timestamp
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HomeAfiliadoTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Fixed when the test instance is built; en adds an offset in milliseconds, so en(-hora) is
     * one hour earlier and en(hora) one hour later.
     */
    private val ahora = System.currentTimeMillis()
    private fun en(ms: Long) = Timestamp(Date(ahora + ms))
    private val hora = 3_600_000L

    private fun socia(estado: String = "aprobado"): String {
        val uid = cuenta("ana@example.com")
        // The expiry thirty days ahead is the date the subscription line prints later in the test.
        sembrar("afiliados/$uid", "nombre" to "Ana", "apellido" to "Paz", "email" to "ana@example.com",
            "estado" to estado, "sindicatoUid" to "s1", "scoring" to 90,
            "appsSeleccionadas" to listOf("com.ubercab.driver", "com.rappi.storekeeper"),
            "fechaVencimientoSuscripcion" to en(30 * 24 * hora))
        sembrar("sindicatos/s1", "nombreSindicato" to "Repartidores Unidos", "estado" to "aprobado")
        return uid
    }

    /**
     * totalVotos is seeded as si + no so the counters start consistent; for example, 2 and 1 give
     * 3.
     */
    private fun votacion(id: String, estado: String, si: Int, no: Int, cierre: Timestamp, paro: Timestamp, fin: Timestamp) =
        sembrar("votaciones/$id", "sindicatoUid" to "s1", "estado" to estado, "motivo" to "Tarifas congeladas",
            "votosSi" to si, "votosNo" to no, "totalVotos" to si + no, "cierreVotacion" to cierre,
            "fechaParo" to paro, "finParo" to fin, "appsAfectadas" to listOf("com.ubercab.driver"))

    /** Scrolls the home list to a text, once it is there. */
    private fun ver(texto: String) = compose.waitUntil(5_000) {
        // performScrollToNode throws while the text is not in the list yet; runCatching turns that
        // into false, so waitUntil retries until it succeeds or 5 seconds pass.
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(texto)) }.isSuccess
    }

    private fun home() {
        onboardingHecho()
        abrirApp()
        compose.esperar("Hola, Ana!")
    }

    @Test
    fun memberHomeShowsProfileUnionFeedVoteAndLeadsToSubscription() {
        val uid = socia()
        // The post is two hours and one minute old, and the screen is expected to show it as "Hace
        // 2 horas".
        sembrar("sindicatos/s1/publicaciones/p1", "texto" to "Asamblea el lunes", "timestamp" to en(-2 * hora - 60_000),
            "pulgares" to 3, "negativos" to 1)
        // The vote closes one hour after ahora. A few seconds pass before the screen renders, so
        // the countdown shows 0h 59m, which is checked as a substring.
        votacion("v1", "activa", 0, 0, en(hora), en(2 * hora), en(5 * hora))
        home()
        ver("Asamblea el lunes")
        compose.onNodeWithText("Hace 2 horas").assertExists()
        for (t in listOf("Repartidores Unidos", "✓ Verificado", "PARO EN VOTACIÓN", "Tarifas congeladas", "Sí al paro")) ver(t)
        compose.onNodeWithText("0h 59m", substring = true).assertExists()

        // Opening the home also stores the union uid and the chosen apps in preferences, and
        // writes the messaging token to the member document.
        val prefs = contexto.getSharedPreferences("paro_app_prefs", 0)
        assertEquals("s1", prefs.getString("sindicato_uid", null))
        assertEquals(setOf("com.ubercab.driver", "com.rappi.storekeeper"), prefs.getStringSet("apps_seleccionadas", null))
        assertEquals(FirebaseMessaging.getInstance().token.hecho(), leer("afiliados/$uid")!!["fcmToken"])

        // Pull to refresh brings a post published after the screen loaded.
        sembrar("sindicatos/s1/publicaciones/p2", "texto" to "Nuevo comunicado", "timestamp" to en(0))
        // Scrolling to the first item before swiping down starts pull-to-refresh, which fetches
        // p2, seeded after the first load.
        compose.onNode(hasScrollAction()).performScrollToIndex(0).performTouchInput { swipeDown() }
        ver("Nuevo comunicado")

        // Uses the same day pattern and locale as the expected label, computed from the same
        // thirty-day offset.
        val vence = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(ahora + 30 * 24 * hora))
        ver("Suscripción vigente hasta $vence")
        // Tapping the subscription entry opens the payment screen.
        compose.onNodeWithText("Suscripción").performClick()
        compose.esperar("Pagar en pesos (ARS)")
    }

    @Test
    fun aLikeASwitchToDislikeAndAnUndoKeepTheStoredCounts() {
        val uid = socia()
        sembrar("sindicatos/s1/publicaciones/p1", "texto" to "Asamblea", "timestamp" to en(0), "pulgares" to 3, "negativos" to 1)
        home()
        ver("Asamblea")
        fun cuentas() = leer("sindicatos/s1/publicaciones/p1")!!.let { it["pulgares"] to it["negativos"] }
        fun reaccion() = leer("sindicatos/s1/publicaciones/p1/reacciones/$uid")?.get("tipo")

        // "3" is the like count: a like raises it to 4 and stores a reaction of type like.
        compose.onNodeWithText("3").performClick()
        compose.esperar("4")
        assertEquals(4L to 1L, cuentas()); assertEquals("like", reaccion())

        // Tapping the dislike count while a like is active switches the reaction: likes go from 4
        // back to 3 and dislikes from 1 to 2.
        compose.onNodeWithText("1").performClick()
        compose.esperar("2")
        assertEquals(3L to 2L, cuentas()); assertEquals("dislike", reaccion())

        // Tapping dislike again undoes it: dislikes drop to 1 and the reaction document is
        // removed. Counts come back as Long because Firestore reads integers as Long.
        compose.onNodeWithText("2").performClick()
        compose.esperar("1")
        assertEquals(3L to 1L, cuentas()); assertNull(reaccion())
    }

    @Test
    fun aYesVoteIsStoredInTheCountersAndShown() {
        val uid = socia()
        votacion("v1", "activa", 2, 1, en(hora), en(2 * hora), en(5 * hora))
        home()
        ver("Sí al paro")
        compose.onNodeWithText("Sí al paro").performClick()
        ver("Votaste SÍ al paro")
        val v = leer("votaciones/v1")!!
        assertEquals(listOf(3L, 1L, 4L), listOf(v["votosSi"], v["votosNo"], v["totalVotos"]))
        assertEquals("si", leer("votaciones/v1/votos/$uid")!!["voto"])
    }

    @Test
    fun aMemberNotApprovedSeesANoticeAndTheButtonsOnceApproved() {
        val uid = socia(estado = "pendiente")
        votacion("v1", "activa", 0, 0, en(hora), en(2 * hora), en(5 * hora))
        home()
        ver("Tu cuenta debe estar aprobada para votar")
        compose.onNodeWithText("Sí al paro").assertDoesNotExist()
        // The screen follows the member document live, so approving the member shows the vote
        // buttons without reopening the screen.
        doc("afiliados/$uid").update("estado", "aprobado").hecho()
        ver("Sí al paro")
    }

    @Test
    fun theFeedHoldsTheTenNewestPostsWithTheMembersOwnReaction() {
        val uid = socia()
        // Eleven posts, with p0 the newest and p10 ten hours old; the feed keeps the ten newest,
        // p0 to p9.
        for (i in 0..10) sembrar("sindicatos/s1/publicaciones/p$i", "texto" to "Post $i", "timestamp" to en(-i * hora))
        sembrar("sindicatos/s1/publicaciones/p3/reacciones/$uid", "tipo" to "dislike")
        // idle lets the constructor's loading finish before the feed is read.
        val vm = HomeAfiliadoViewModel(contexto as Application); idle()
        assertEquals((0..9).map { "p$it" }, vm.feed.value.map { it.id })
        // A post without a reaction from the member carries an empty string; p3 carries the seeded
        // dislike.
        assertEquals(listOf("", "", "", "dislike"), vm.feed.value.take(4).map { it.miReaccion })
    }

    @Test
    fun aChangedVoteMovesOneCountARepeatedOneCountsOnceAndAClosedVoteTakesNone() {
        val uid = socia()
        votacion("v1", "activa", 2, 1, en(hora), en(2 * hora), en(5 * hora))
        votacion("v2", "finalizada", 0, 0, en(-hora), en(-hora), en(-hora))
        val vm = HomeAfiliadoViewModel(contexto as Application)
        fun contadores(id: String) = leer("votaciones/$id")!!.let { listOf(it["votosSi"], it["votosNo"], it["totalVotos"]) }

        // Counters start at 2 yes, 1 no and total 3; a first no vote adds to no and to the total,
        // giving (2, 2, 4).
        vm.votar("v1", "no"); idle()
        assertEquals(listOf(2L, 2L, 4L), contadores("v1"))
        // Changing to yes moves one count across and leaves the total unchanged: (3, 1, 4).
        vm.votar("v1", "si"); idle()
        assertEquals(listOf(3L, 1L, 4L), contadores("v1"))
        // Repeating the same vote changes nothing, and the vote document keeps "si".
        vm.votar("v1", "si"); idle()
        assertEquals(listOf(3L, 1L, 4L), contadores("v1"))
        assertEquals("si", leer("votaciones/v1/votos/$uid")!!["voto"])

        // v2 is finalizada, so the vote is refused: its counters stay at 0 and no vote document is
        // written.
        vm.votar("v2", "si"); idle()
        assertEquals(listOf(0L, 0L, 0L), contadores("v2"))
        assertNull(leer("votaciones/v2/votos/$uid"))
    }

    @Test
    fun aPastDueWonVoteIsApprovedStartedAndEndedInTurn() {
        socia()
        // Closing, strike start and strike end are all in the past and yes leads 3 to 1. Opening
        // the home therefore runs approval, start and end in turn until estado is finalizada.
        votacion("v1", "activa", 3, 1, en(-3 * hora), en(-2 * hora), en(-hora))
        home()
        compose.waitUntil(5_000) { leer("votaciones/v1")!!["estado"] == "finalizada" }
        val v = leer("votaciones/v1")!!
        // Each step leaves its own timestamp, which shows that none was skipped.
        assertNotNull(v["aprobadoAt"]); assertNotNull(v["paroIniciadoAt"]); assertNotNull(v["finParoAt"])
        compose.onNodeWithText("PARO EN VOTACIÓN").assertDoesNotExist()
    }

    @Test
    fun aTieClosesAsFinishedAndEachStepRunsOnlyFromItsOwnState() {
        socia()
        // v1 is tied 1 to 1 after its closing time; v2 is still activa even though its strike
        // times have passed.
        votacion("v1", "activa", 1, 1, en(-hora), en(hora), en(2 * hora))
        votacion("v2", "activa", 0, 0, en(hora), en(-hora), en(-hora))
        val vm = HomeAfiliadoViewModel(contexto as Application)
        vm.cerrarVotacionSiVencio("v1", en(-hora)); idle()
        assertEquals("finalizada", leer("votaciones/v1")!!["estado"])
        // A tie closes the vote without approving it, so no aprobadoAt is set.
        assertNull(leer("votaciones/v1")!!["aprobadoAt"])

        // Starting and ending the strike each act only from their own state, so a vote still
        // activa is left unchanged.
        vm.activarParoSiLlegoLaHora("v2", en(-hora)); vm.finalizarParoSiVencio("v2", en(-hora)); idle()
        assertEquals("activa", leer("votaciones/v2")!!["estado"])
    }
}
