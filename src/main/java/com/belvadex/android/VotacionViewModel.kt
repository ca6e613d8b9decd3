/*
 * Drives a union's strike vote screen from Firestore. A snapshot listener follows the current
 * user's first open votación, maps its estado to a VotacionEstado, and moves it to the next stage
 * once a deadline has passed. Creating, closing and ending a votación all write to the votaciones
 * collection, and those changes reach the screen through the same listener. The one exception is
 * the Finalizada state, which generarInformeYActualizar sets itself after writing the informe.
 * Firestore doesn't fire when time passes, so releerAl plans a fresh listen just after the next
 * deadline.
 */
package com.belvadex.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.Date

class VotacionViewModel : ViewModel() {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    /**
     * Holds the one live snapshot listener. escucharVotacionActiva removes it before registering a
     * new one, and onCleared removes it too, so re-listening replaces callbacks rather than adding
     * more.
     */
    private var listener: ListenerRegistration? = null
    // The re-read planned for the shown votación's next deadline (see releerAl).
    private var plazo: Job? = null

    /**
     * Starts at Cargando and stays there when no user is signed in, because iniciar then returns
     * without listening.
     */
    private val _estado = MutableStateFlow<VotacionEstado>(VotacionEstado.Cargando)
    val estado: StateFlow<VotacionEstado> = _estado

    private val _isCreando = MutableStateFlow(false)
    val isCreando: StateFlow<Boolean> = _isCreando

    /**
     * Empty means no error; crearVotacion clears it at the start of each attempt.
     */
    private val _errorCrear = MutableStateFlow("")
    val errorCrear: StateFlow<String> = _errorCrear

    /** The last failure to close the votación or to start, end or report its paro; a new attempt clears it. */
    private val _errorVotacion = MutableStateFlow("")
    val errorVotacion: StateFlow<String> = _errorVotacion

    private val _historial = MutableStateFlow<List<VotacionActiva>>(emptyList())
    val historial: StateFlow<List<VotacionActiva>> = _historial

    init { iniciar() }

    /**
     * Listening and loading the historial both need the signed-in uid; with none, neither starts.
     */
    private fun iniciar() {
        viewModelScope.launch {
            val uid = auth.currentUser?.uid ?: return@launch
            escucharVotacionActiva(uid)
            cargarHistorial(uid)
        }
    }

    /**
     * Each call replaces the listener, and the new registration delivers the current snapshot at
     * once; releerAl relies on that to re-check deadlines. The query matches only the three open
     * estados, so any write that sets finalizada drops the votación from the results.
     */
    private fun escucharVotacionActiva(uid: String) {
        listener?.remove()
        listener = db.collection("votaciones")
            .whereEqualTo("sindicatoUid", uid)
            .whereIn("estado", listOf("activa", "paro_aprobado", "paro_activo"))
            .addSnapshotListener { snap, error ->
                // A listener error keeps the state last shown rather than hiding an open votación.
                if (error != null) return@addSnapshotListener
                // Drops any pending deadline re-read; each branch below that keeps a votación on
                // screen plans the next one.
                plazo?.cancel()
                // An empty result also covers the moment just after the votación is written as
                // finalizada.
                if (snap == null || snap.isEmpty) {
                    _estado.value = VotacionEstado.SinVotacion
                    return@addSnapshotListener
                }
                // Only the first match is used; crearVotacion refuses to add a votación while any
                // open one exists.
                val doc = snap.documents.first()
                val votacion = docToVotacion(doc.id, doc)
                // Deadlines below are compared on whole seconds; the nanoseconds are ignored.
                val ahora = Timestamp.now()

                when (votacion.estado) {
                    "activa" -> {
                        val cierre = votacion.cierreVotacion
                        // Strictly after the close, so at the exact second of cierreVotacion the
                        // votación still shows as Activa. A past close only launches
                        // finalizarVotacion and leaves the shown state unchanged until that write
                        // comes back.
                        if (cierre != null && ahora.seconds > cierre.seconds) {
                            // Votación vencida, forzar cierre
                            viewModelScope.launch { finalizarVotacion(votacion.id) }
                        } else {
                            _estado.value = VotacionEstado.Activa(votacion)
                            releerAl(cierre, uid)
                        }
                    }
                    "paro_aprobado" -> {
                        val fechaParo = votacion.fechaParo
                        // Unlike the other two deadlines this one uses >=, so the paro starts at
                        // the very second of fechaParo. On success, the paro_activo estado comes
                        // back through the listener.
                        if (fechaParo != null && ahora.seconds >= fechaParo.seconds) {
                            viewModelScope.launch { activarParo(votacion) }
                        } else {
                            _estado.value = VotacionEstado.ParoAprobado(votacion)
                            releerAl(fechaParo, uid)
                        }
                    }
                    "paro_activo" -> {
                        val finParo = votacion.finParo
                        if (finParo != null && ahora.seconds > finParo.seconds) {
                            // Paro terminó automáticamente
                            viewModelScope.launch {
                                _errorVotacion.value = ""
                                // If this fails, ParoActivo is put back with the error, so the
                                // screen keeps showing the paro instead of Cargando or a stale
                                // state.
                                try {
                                    // As finalizarParo does: estado, then the informe and historial.
                                    db.collection("votaciones").document(votacion.id)
                                        .update("estado", "finalizada").await()
                                    generarInformeYActualizar(votacion.id)
                                    cargarHistorial(uid)
                                } catch (e: Exception) {
                                    _estado.value = VotacionEstado.ParoActivo(votacion)
                                    _errorVotacion.value = "Error al finalizar el paro: ${e.message}"
                                }
                            }
                        } else {
                            _estado.value = VotacionEstado.ParoActivo(votacion)
                            releerAl(finParo, uid)
                        }
                    }
                    else -> _estado.value = VotacionEstado.SinVotacion
                }
            }
    }

    /**
     * Listens again a second after [limite], so the close, the start or the end of the paro passes
     * while the screen is open even when the document itself doesn't change.
     */
    private fun releerAl(limite: Timestamp?, uid: String) {
        if (limite == null) return
        // The job is stored in plazo so that the next snapshot can cancel it.
        plazo = viewModelScope.launch {
            // Example: a limit five minutes away waits 300,000 + 1,000 ms. A limit already past
            // gives a negative value, and delay returns at once for that.
            delay(limite.toDate().time - System.currentTimeMillis() + 1000)
            escucharVotacionActiva(uid)
        }
    }

    /**
     * Missing fields fall back to defaults: counts become 0, estado becomes activa and
     * quorumMinimo becomes 30. Missing timestamps stay null, and the listener reads null as having
     * no deadline.
     */
    private fun docToVotacion(id: String, doc: DocumentSnapshot): VotacionActiva =
        VotacionActiva(
            id = id,
            motivo = doc.getString("motivo") ?: "",
            appsAfectadas = (doc["appsAfectadas"] as? List<String>) ?: emptyList(),
            votosSi = (doc.getLong("votosSi") ?: 0).toInt(),
            votosNo = (doc.getLong("votosNo") ?: 0).toInt(),
            totalVotos = (doc.getLong("totalVotos") ?: 0).toInt(),
            estado = doc.getString("estado") ?: "activa",
            cierreVotacion = doc.getTimestamp("cierreVotacion"),
            fechaParo = doc.getTimestamp("fechaParo"),
            finParo = doc.getTimestamp("finParo"),
            duracionParoMs = doc.getLong("duracionParoMs") ?: 0,
            nombreSindicato = doc.getString("nombreSindicato") ?: "",
            quorumMinimo = (doc.getLong("quorumMinimo") ?: 30).toInt(),
            totalAfiliados = (doc.getLong("totalAfiliados") ?: 0).toInt()
        )

    /**
     * Runs its checks in order: no open votación, an existing sindicato document, then an aprobado
     * estado. Each failed check ends the attempt with its own message. isCreando returns to false
     * on every path, whether it ends in an error or in success.
     */
    fun crearVotacion(input: VotacionInput) {
        viewModelScope.launch {
            _isCreando.value = true
            _errorCrear.value = ""
            try {
                val uid = auth.currentUser?.uid ?: run {
                    _errorCrear.value = "No hay sesión activa"; _isCreando.value = false; return@launch
                }

                // Verificar que no haya votación activa
                val existente = db.collection("votaciones")
                    .whereEqualTo("sindicatoUid", uid)
                    .whereIn("estado", listOf("activa", "paro_aprobado", "paro_activo"))
                    .get().await()

                if (!existente.isEmpty) {
                    _errorCrear.value = "Ya hay una votación o paro activo. Esperá a que finalice."
                    _isCreando.value = false
                    return@launch
                }

                // Obtener datos del sindicato
                val sindDoc = db.collection("sindicatos").document(uid).get().await()
                if (!sindDoc.exists()) {
                    _errorCrear.value = "Sindicato no encontrado"; _isCreando.value = false; return@launch
                }
                val estadoSindicato = sindDoc.getString("estado")
                if (estadoSindicato != "aprobado") {
                    _errorCrear.value = "Tu sindicato debe estar aprobado para convocar votaciones"
                    _isCreando.value = false
                    return@launch
                }

                // Obtener quórum mínimo global
                var quorum = 30
                try {
                    val globalDoc = db.collection("config").document("global").get().await()
                    quorum = (globalDoc.getLong("quorumMinimo") ?: 30L).toInt()
                } catch (_: Exception) {}

                val ahora = Timestamp.now()
                // The vote closes duracionVotacionHoras after now; for example, 24 hours adds
                // 86,400,000 ms.
                val cierreAt = Timestamp(
                    Date(
                        ahora.toDate().time +
                                (input.duracionVotacionHoras * 3600 * 1000L)
                    )
                )
                // Example: 2 hours and 30 minutes give 7,200,000 + 1,800,000 = 9,000,000 ms. The
                // final 1000L factor makes each product a Long. finParo counts from fechaParo, not
                // from the close of the vote.
                val duracionParoMs = (input.duracionParoHoras * 3600 * 1000L) +
                        (input.duracionParoMinutos * 60 * 1000L)
                val finParoAt = Timestamp(
                    Date(input.fechaParo.time + duracionParoMs)
                )

                // The counters start at 0. totalAfiliados is copied from the sindicato's afiliados
                // field, whereas the informe later counts approved afiliados itself.
                val votacionData = hashMapOf(
                    "sindicatoUid" to uid,
                    "nombreSindicato" to (sindDoc.getString("nombreSindicato") ?: ""),
                    "appsAfectadas" to input.appsAfectadas,
                    "motivo" to input.motivo,
                    "estado" to "activa",
                    "creadaAt" to ahora,
                    "cierreVotacion" to cierreAt,
                    "fechaParo" to Timestamp(input.fechaParo),
                    "finParo" to finParoAt,
                    "duracionParoMs" to duracionParoMs,
                    "votosSi" to 0,
                    "votosNo" to 0,
                    "totalVotos" to 0,
                    "quorumMinimo" to quorum,
                    "totalAfiliados" to (sindDoc.getLong("afiliados") ?: 0L).toInt()
                )

                // No state is set here; the new activa document reaches the screen through the
                // snapshot listener.
                db.collection("votaciones").add(votacionData).await()
                // El listener se dispara automáticamente con el nuevo documento

            } catch (e: Exception) {
                _errorCrear.value = "Error al crear votación: ${e.message}"
            }
            _isCreando.value = false
        }
    }

    /**
     * Reads the stored counts again rather than using the ones on screen. The listener also calls
     * this once cierreVotacion has passed.
     */
    fun finalizarVotacion(votacionId: String) {
        viewModelScope.launch {
            _errorVotacion.value = ""
            try {
                val doc = db.collection("votaciones").document(votacionId).get().await()
                val votosSi = (doc.getLong("votosSi") ?: 0).toInt()
                val votosNo = (doc.getLong("votosNo") ?: 0).toInt()
                val total = votosSi + votosNo

                // Approval needs a strict majority of the votes cast. For example, 6 sí and 4 no
                // give 60%, so the result is paro_aprobado; 5 and 5 give exactly 50%, so the
                // votación closes as finalizada. A votación with no votes also ends as finalizada.
                val aprobado = if (total > 0) (votosSi * 100f / total) > 50f else false

                if (aprobado && total > 0) {
                    db.collection("votaciones").document(votacionId)
                        .update(mapOf(
                            "estado" to "paro_aprobado",
                            "aprobadoAt" to Timestamp.now()
                        )).await()
                } else {
                    db.collection("votaciones").document(votacionId)
                        .update("estado", "finalizada").await()
                    generarInformeYActualizar(votacionId)
                }
                // The historial reloads in both branches, but only the finalizada branch adds an
                // entry to it.
                auth.currentUser?.uid?.let { cargarHistorial(it) }
            } catch (e: Exception) {
                _errorVotacion.value = "Error al cerrar la votación: ${e.message}"
            }
        }
    }

    /**
     * Called from the listener once fechaParo is reached. On failure, ParoAprobado is shown again
     * with the error; on success, the listener sees paro_activo.
     */
    private suspend fun activarParo(votacion: VotacionActiva) {
        _errorVotacion.value = ""
        try {
            db.collection("votaciones").document(votacion.id)
                .update(mapOf("estado" to "paro_activo", "paroIniciadoAt" to Timestamp.now()))
                .await()
        } catch (e: Exception) {
            _estado.value = VotacionEstado.ParoAprobado(votacion)
            _errorVotacion.value = "Error al iniciar el paro: ${e.message}"
        }
    }

    /**
     * The write removes the document from the listener's query; generarInformeYActualizar then
     * shows Finalizada with the informe.
     */
    fun finalizarParo(votacionId: String) {
        viewModelScope.launch {
            _errorVotacion.value = ""
            try {
                db.collection("votaciones").document(votacionId)
                    .update("estado", "finalizada").await()
                generarInformeYActualizar(votacionId)
                auth.currentUser?.uid?.let { cargarHistorial(it) }
            } catch (e: Exception) {
                _errorVotacion.value = "Error al finalizar el paro: ${e.message}"
            }
        }
    }

    /**
     * Must run after estado is written as finalizada. It counts from the stored votes, saves the
     * informe on the votación, and only then sets Finalizada, which replaces whatever the listener
     * showed when the document left its query. With no signed-in user it returns without any state
     * or error.
     */
    private suspend fun generarInformeYActualizar(votacionId: String) {
        try {
            val uid = auth.currentUser?.uid ?: return
            val doc = db.collection("votaciones").document(votacionId).get().await()
            val votosSi = (doc.getLong("votosSi") ?: 0).toInt()
            val votosNo = (doc.getLong("votosNo") ?: 0).toInt()
            val totalVotos = votosSi + votosNo

            val afiSnap = db.collection("afiliados")
                .whereEqualTo("sindicatoUid", uid)
                .whereEqualTo("estado", "aprobado")
                .get().await()

            // Afiliados are counted at this moment rather than taken from the document's
            // totalAfiliados; conApp counts those whose fcmToken is not blank.
            val totalAfiliados = afiSnap.size()
            val conApp = afiSnap.documents.count { !it.getString("fcmToken").isNullOrBlank() }
            val sinApp = totalAfiliados - conApp
            // Percentages use integer division and round down; for example, 7 votes among 30
            // afiliados give 700 / 30 = 23. Adherencia compares sí votes with all afiliados, not
            // with the votes cast. With zero afiliados, both values are 0.
            val participacion = if (totalAfiliados > 0) (totalVotos * 100 / totalAfiliados) else 0
            val adherencia = if (totalAfiliados > 0) (votosSi * 100 / totalAfiliados) else 0

            val informe = hashMapOf(
                "totalAfiliados" to totalAfiliados,
                "afiliadosQueVotaron" to totalVotos,
                "afiliadosQueSiVotaron" to votosSi,
                "afiliadosQueNoVotaron" to votosNo,
                "afiliadosConApp" to conApp,
                "afiliadosSinApp" to sinApp,
                "participacionPct" to participacion,
                "adherenciaPct" to adherencia
            )

            db.collection("votaciones").document(votacionId)
                .update("informe", informe).await()

            // Read again so that the votación carried by Finalizada has the stored finalizada
            // estado and current fields.
            val doc2 = db.collection("votaciones").document(votacionId).get().await()
            val votacion = docToVotacion(votacionId, doc2)
            _estado.value = VotacionEstado.Finalizada(
                votacion = votacion,
                informe = InformeParo(
                    totalAfiliados = totalAfiliados,
                    afiliadosQueVotaron = totalVotos,
                    afiliadosQueSiVotaron = votosSi,
                    afiliadosQueNoVotaron = votosNo,
                    afiliadosConApp = conApp,
                    afiliadosSinApp = sinApp,
                    participacionPct = participacion,
                    adherenciaPct = adherencia
                )
            )
        } catch (e: Exception) {
            _errorVotacion.value = "Error al generar el informe: ${e.message}"
        }
    }

    /**
     * Loads up to 20 finalizada votaciones, newest creadaAt first. A failed load keeps the
     * previous list.
     */
    private fun cargarHistorial(uid: String) {
        viewModelScope.launch {
            try {
                val snap = db.collection("votaciones")
                    .whereEqualTo("sindicatoUid", uid)
                    .whereEqualTo("estado", "finalizada")
                    .orderBy("creadaAt", Query.Direction.DESCENDING)
                    .limit(20)
                    .get().await()
                _historial.value = snap.documents.map { docToVotacion(it.id, it) }
            } catch (_: Exception) {}
        }
    }

    /**
     * Removing the listener stops its callbacks. plazo and the other launched jobs belong to
     * viewModelScope, which is cancelled when the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        listener?.remove()
    }
}
