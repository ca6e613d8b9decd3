/*
 * Exercises strike votes of a signed-in union, both from the home screen and from
 * VotacionViewModel directly. It covers creating, refusing, closing, starting and ending strikes,
 * and the history. sindicato() creates the account and its union document, and votacion() seeds a
 * vote whose dates are relative to now. abrirHome and abrirVotacion come after all seeding, so the
 * screens open with that data in place. Stored counts and percentages come back as Long, and
 * history order is checked by the rows' top coordinates.
 */
package com.belvadex.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VotacionTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * One hour in milliseconds; every relative date here is a multiple of it.
     */
    private val hora = 3_600_000L

    private fun hay(texto: String) = compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()
    private fun click(texto: String) = compose.onNodeWithText(texto).performScrollTo().performClick()
    /**
     * The field is cleared before typing, so a value already in the field is replaced, not added
     * to.
     */
    private fun escribir(campo: String, valor: String) =
        compose.onNodeWithText(campo).performScrollTo().apply { performTextClearance(); performTextInput(valor) }
    /**
     * A timestamp ms from now; a negative ms lies in the past.
     */
    private fun en(ms: Long) = Timestamp(Date(System.currentTimeMillis() + ms))

    /**
     * The union document's afiliados count of 10 is what a new vote copies as totalAfiliados.
     */
    private fun sindicato(estado: String = "aprobado"): String {
        val uid = cuenta("sindicato@example.com")
        sembrar("sindicatos/$uid", "nombreSindicato" to "Repartidores Unidos", "estado" to estado,
            "appsRepresentadas" to listOf("com.rappi.storekeeper", "com.ubercab.driver"), "afiliados" to 10)
        return uid
    }

    /**
     * By default the vote closes in 24 hours and the strike runs from 48 to 72 hours from now,
     * with totalVotos equal to si plus no. otros are passed after the defaults, and the tests use
     * them to override creadaAt and the strike dates.
     */
    private fun votacion(id: String, uid: String, estado: String, si: Int, no: Int, vararg otros: Pair<String, Any?>) =
        sembrar("votaciones/$id", "sindicatoUid" to uid, "estado" to estado, "motivo" to "Motivo $id",
            "votosSi" to si, "votosNo" to no, "totalVotos" to si + no, "creadaAt" to en(0),
            "cierreVotacion" to en(24 * hora), "fechaParo" to en(48 * hora), "finParo" to en(72 * hora), *otros)

    /**
     * Filtered only by sindicatoUid, so votes in any estado count.
     */
    private fun votacionesDe(uid: String) = FirebaseFirestore.getInstance().collection("votaciones")
        .whereEqualTo("sindicatoUid", uid).get().hecho().documents

    private fun abrirHome() {
        onboardingHecho()
        abrirApp()
        compose.esperar("Crear votación")
    }

    private fun abrirVotacion() {
        abrirHome()
        compose.esperar("Ver votación")
        click("Ver votación")
    }

    @Test
    fun creatingAVoteFromTheFormOpensItActiveWithItsDatesAndQuorum() {
        val uid = sindicato()
        sembrar("config/global", "quorumMinimo" to 40)
        abrirHome()
        compose.onNodeWithText("Crear votación").performClick()
        compose.esperar("Uber")
        click("Uber")
        // The strike day is three days ahead, so it lies in the future at any time of day.
        val dia = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() + 72 * hora))
        escribir("Fecha del paro (dd/MM/yyyy)", dia)
        escribir("Hora del paro (HH:mm)", "10:00")
        // 2 hours and 30 minutes give (2 × 60 + 30) × 60,000 = 9,000,000 ms, the duracionParoMs
        // checked below.
        escribir("Duración del paro (horas)", "2")
        escribir("Minutos", "30")
        escribir("Motivo del paro", "Tarifas congeladas")
        click("Convocar votación")
        compose.esperar("Votación en curso")
        compose.onNodeWithText("Tarifas congeladas").assertExists()
        compose.onNodeWithText("SÍ: 0 · NO: 0 · Total: 0").assertExists()
        // The quorumMinimo of 40 from config/global is copied into the vote.
        compose.onNodeWithText("Quórum mínimo: 40%").assertExists()
        compose.onNodeWithText("Apps: Uber").assertExists()

        val v = votacionesDe(uid).single()
        val fechaParo = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).parse("$dia 10:00")!!.time
        assertEquals("activa", v.getString("estado"))
        assertEquals(listOf("com.ubercab.driver"), v["appsAfectadas"])
        assertEquals(40L, v.getLong("quorumMinimo"))
        assertEquals(9_000_000L, v.getLong("duracionParoMs"))
        assertEquals(fechaParo, v.getTimestamp("fechaParo")!!.toDate().time)
        // finParo is fechaParo plus the 9,000,000 ms duration.
        assertEquals(fechaParo + 9_000_000L, v.getTimestamp("finParo")!!.toDate().time)
        assertEquals(24 * hora, v.getTimestamp("cierreVotacion")!!.toDate().time - v.getTimestamp("creadaAt")!!.toDate().time)
    }

    @Test
    fun theFormNamesWhatIsMissingAndShowsTheRefusalWhileAVoteIsOpen() {
        val uid = sindicato()
        // A paro_aprobado vote counts as open for the refusal below.
        votacion("abierta", uid, "paro_aprobado", 6, 4)
        abrirHome()
        compose.onNodeWithText("Crear votación").performClick()
        compose.esperar("Uber")
        click("Convocar votación")
        compose.onNodeWithText("Seleccioná al menos una app").assertExists()
        click("Rappi")
        click("Convocar votación")
        compose.onNodeWithText("Ingresá el motivo").assertExists()
        escribir("Motivo del paro", "Seguro de accidentes")
        // 31 February does not exist, so the date is rejected rather than rolled into March.
        escribir("Fecha del paro (dd/MM/yyyy)", "31/02/2030")
        click("Convocar votación")
        compose.onNodeWithText("Fecha u hora inválida").assertExists()
        escribir("Fecha del paro (dd/MM/yyyy)", "28/02/2030")
        click("Convocar votación")
        // The open vote is reported only once every field passes, and the form stays on screen.
        compose.esperar("Ya hay una votación o paro activo. Esperá a que finalice.")
        compose.onNodeWithText("Convocar votación").assertExists()
        // The refused attempt stored no vote.
        assertEquals(listOf("abierta"), votacionesDe(uid).map { it.id })
    }

    @Test
    fun creationNeedsAnApprovedUnionAndTakesQuorum30WithoutConfig() {
        // A pending union is refused with its message and nothing is stored.
        val uid = sindicato("pendiente")
        val vm = VotacionViewModel()
        val input = VotacionInput(listOf("com.ubercab.driver"), 12, Date(System.currentTimeMillis() + 48 * hora), 1, 0, "Aumento")
        vm.crearVotacion(input)
        idle()
        assertEquals("Tu sindicato debe estar aprobado para convocar votaciones", vm.errorCrear.value)
        assertTrue(votacionesDe(uid).isEmpty())

        doc("sindicatos/$uid").update("estado", "aprobado").hecho()
        vm.crearVotacion(input)
        idle()
        // A successful create leaves errorCrear as an empty string, not null.
        assertEquals("", vm.errorCrear.value)
        val v = votacionesDe(uid).single()
        // Without config/global, the quorum is 30.
        assertEquals(30L, v.getLong("quorumMinimo"))
        assertEquals(10L, v.getLong("totalAfiliados"))
        assertTrue(vm.estado.value is VotacionEstado.Activa)
    }

    @Test
    fun closingWithFiveOfTenFinishesTheVoteWithItsReportAndHistory() {
        val uid = sindicato()
        // These eight approved members with a token count as having the app.
        repeat(8) { sembrar("afiliados/con$it", "sindicatoUid" to uid, "estado" to "aprobado", "fcmToken" to "token$it") }
        // These four approved members, with an empty or null token, count as without the app. The
        // pending member and the one from another union count nowhere.
        repeat(4) { sembrar("afiliados/sin$it", "sindicatoUid" to uid, "estado" to "aprobado", "fcmToken" to if (it == 0) "" else null) }
        sembrar("afiliados/pendiente", "sindicatoUid" to uid, "estado" to "pendiente", "fcmToken" to "t")
        sembrar("afiliados/ajeno", "sindicatoUid" to "otro", "estado" to "aprobado", "fcmToken" to "t")
        votacion("vieja", uid, "finalizada", 7, 3, "creadaAt" to en(-240 * hora))
        votacion("ajena", "otro", "finalizada", 1, 0)
        votacion("v1", uid, "activa", 5, 5)

        abrirVotacion()
        compose.esperar("Votación en curso")
        compose.onNodeWithText("SÍ: 5 · NO: 5 · Total: 10").assertExists()
        click("Cerrar votación")
        compose.esperar("Informe del paro")
        // 83 fits 10 voters of 12 members (83.3%), and 41 fits 5 yes votes of 12 (41.7%), with the
        // fraction dropped.
        compose.onNodeWithText("83%").assertExists()
        compose.onNodeWithText("41%").assertExists()
        assertEquals("finalizada", leer("votaciones/v1")!!["estado"])
        // totalAfiliados 12 is the 8 with a token plus the 4 without; the 10 votes split into 5
        // yes and 5 no.
        assertEquals(mapOf("totalAfiliados" to 12L, "afiliadosQueVotaron" to 10L, "afiliadosQueSiVotaron" to 5L,
            "afiliadosQueNoVotaron" to 5L, "afiliadosConApp" to 8L, "afiliadosSinApp" to 4L,
            "participacionPct" to 83L, "adherenciaPct" to 41L), leer("votaciones/v1")!!["informe"])

        // History: the vote just closed (rejected) above the older approved one; other unions' absent
        compose.esperar("Rechazado")
        val y = { t: String -> compose.onNodeWithText(t).getUnclippedBoundsInRoot().top }
        // The 5 to 5 tie shows as Rechazado, and the vote just closed sits above vieja, which was
        // created ten days earlier.
        assertTrue(y("Rechazado") < y("Aprobado"))
        compose.onNodeWithText("Motivo ajena").assertDoesNotExist()
    }

    @Test
    fun withNoVoteOpenTheHomeLeadsToTheHistoryNewestFirst() {
        val uid = sindicato()
        // vieja was created 240 hours ago and nueva one hour ago. nueva at 2 to 8 is rejected, and
        // vieja at 7 to 3 is approved.
        votacion("vieja", uid, "finalizada", 7, 3, "creadaAt" to en(-240 * hora))
        votacion("nueva", uid, "finalizada", 2, 8, "creadaAt" to en(-hora))
        abrirHome()
        compose.esperar("Ver historial")
        click("Ver historial")
        compose.esperar("No hay votación activa")
        val y = { t: String -> compose.onNodeWithText(t).getUnclippedBoundsInRoot().top }
        // The newer creadaAt is listed higher.
        assertTrue(y("Motivo nueva") < y("Motivo vieja"))
        compose.onNodeWithText("Rechazado").assertExists()
        compose.onNodeWithText("Aprobado").assertExists()
    }

    @Test
    fun aDueApprovedStrikeStartsAndTheUnionEndsIt() {
        val uid = sindicato()
        sembrar("afiliados/a1", "sindicatoUid" to uid, "estado" to "aprobado", "fcmToken" to "t")
        // The strike began a minute ago and ends 60,000 ms short of 9,000,000 ms from now, so it
        // is due and still running.
        votacion("v1", uid, "paro_aprobado", 1, 0, "fechaParo" to en(-60_000), "finParo" to en(9_000_000 - 60_000),
            "duracionParoMs" to 9_000_000L)
        abrirVotacion()
        compose.esperar("Paro en curso")
        // The label comes from duracionParoMs: 9,000,000 ms is 2h 30m.
        compose.onNodeWithText("Duración: 2h 30m").assertExists()
        // Opening the screen moves the due paro_aprobado vote to paro_activo and stamps
        // paroIniciadoAt.
        assertEquals("paro_activo", leer("votaciones/v1")!!["estado"])
        assertTrue(leer("votaciones/v1")!!["paroIniciadoAt"] is Timestamp)

        click("Finalizar paro")
        compose.esperar("Informe del paro")
        assertEquals("finalizada", leer("votaciones/v1")!!["estado"])
        // One member and a 1 to 0 vote give 100.
        assertEquals(100L, (leer("votaciones/v1")!!["informe"] as Map<*, *>)["adherenciaPct"])
        // Back home, the history stays within reach
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.esperar("Ver historial")
    }

    @Test
    fun theListenerClosesAnExpiredVoteBySixOfTenAndEndsAnOverStrikeWithItsReport() {
        val uid = sindicato()
        // Voting closed a minute ago at 6 to 4, with more yes votes than no.
        votacion("v1", uid, "activa", 6, 4, "cierreVotacion" to en(-60_000))
        val vm = VotacionViewModel()
        // No screen is opened, so the view model alone acts on the expired vote.
        idle()
        assertEquals("paro_aprobado", leer("votaciones/v1")!!["estado"])
        // Approval writes no report yet; the report appears only when the vote is finished.
        assertNull(leer("votaciones/v1")!!["informe"])
        assertTrue(vm.estado.value is VotacionEstado.ParoAprobado)

        // v1 is finished by hand so that v2 is the union's only live vote.
        doc("votaciones/v1").update("estado", "finalizada").hecho()
        // v2's strike ended a minute ago while it is still paro_activo.
        votacion("v2", uid, "paro_activo", 6, 4, "fechaParo" to en(-2 * hora), "finParo" to en(-60_000))
        idle()
        assertEquals("finalizada", leer("votaciones/v2")!!["estado"])
        // afiliadosQueVotaron 10 is the 6 plus 4 votes.
        assertEquals(10L, (leer("votaciones/v2")!!["informe"] as Map<*, *>)["afiliadosQueVotaron"])
        assertEquals("v2", (vm.estado.value as VotacionEstado.Finalizada).votacion.id)
        // The finished vote also reaches the history list.
        assertTrue("v2" in vm.historial.value.map { it.id })
    }
}
