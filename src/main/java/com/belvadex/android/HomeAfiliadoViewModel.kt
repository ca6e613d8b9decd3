/*
 * ViewModel for a union affiliate's home screen, built on Firebase Auth, Firestore and Messaging.
 * On creation it reads the signed-in affiliate's document, caches its union uid and selected apps
 * in SharedPreferences, and emits the affiliate in state. It then loads the union profile and the
 * ten newest posts, and listens for the union's votes. Every result reaches the UI through
 * read-only StateFlows backed by private or internal MutableStateFlows. Two Firestore snapshot
 * listeners are kept in fields so that a later cargar replaces them and onCleared removes them.
 * Reactions and votes update their counters in Firestore transactions; reactions are then mirrored
 * into the local feed.
 */
package com.belvadex.android

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Construction starts two independent jobs: the data load and saving the messaging token.
 */
class HomeAfiliadoViewModel(application: Application) : AndroidViewModel(application) {

    private val auth = FirebaseAuth.getInstance()
    /**
     * Internal, so other code in the same module can use this Firestore instance.
     */
    internal val db = FirebaseFirestore.getInstance()

    private val _state = MutableStateFlow<HomeAfiliadoState>(HomeAfiliadoState.Loading)
    val state: StateFlow<HomeAfiliadoState> = _state

    /**
     * Null means no vote card is shown. The vote listener sets it to null when the query is empty
     * or every matching vote is finished.
     */
    internal val _votacionActiva = MutableStateFlow<VotacionAfiliadoData?>(null)
    val votacionActiva: StateFlow<VotacionAfiliadoData?> = _votacionActiva

    private val _feed = MutableStateFlow<List<PublicacionFeedData>>(emptyList())
    val feed: StateFlow<List<PublicacionFeedData>> = _feed

    private val _isVotando = MutableStateFlow(false)
    val isVotando: StateFlow<Boolean> = _isVotando

    /** The last vote's failure, shown under the vote buttons; a new vote clears it. */
    private val _errorVoto = MutableStateFlow("")
    val errorVoto: StateFlow<String> = _errorVoto

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing

    private val _sindicatoNombre = MutableStateFlow("")
    val sindicatoNombre: StateFlow<String> = _sindicatoNombre

    private val _sindicatoFotoPerfil = MutableStateFlow("")
    val sindicatoFotoPerfil: StateFlow<String> = _sindicatoFotoPerfil

    private val _sindicatoPortada = MutableStateFlow("")
    val sindicatoPortada: StateFlow<String> = _sindicatoPortada

    private val _afiliadoFotoPerfil = MutableStateFlow("")
    val afiliadoFotoPerfil: StateFlow<String> = _afiliadoFotoPerfil

    private val _afiliadoFotoPortada = MutableStateFlow("")
    val afiliadoFotoPortada: StateFlow<String> = _afiliadoFotoPortada

    /**
     * Filled in by cargar and read by refresh and reaccionar; both stay empty until cargar gets
     * that far.
     */
    private var sindicatoUidActual = ""
    private var afiliadoUidActual = ""

    /**
     * These handles are kept so each listener can be removed before it is registered again and
     * when the ViewModel is cleared.
     */
    private var votacionListener: ListenerRegistration? = null
    private var afiliadoListener: ListenerRegistration? = null

    init {
        cargar()
        guardarTokenFCM()
    }

    private fun guardarTokenFCM() {
        // The token arrives asynchronously. If no user is signed in at that moment nothing is
        // saved, and the save runs as a coroutine in viewModelScope.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            val uid = auth.currentUser?.uid ?: return@addOnSuccessListener
            viewModelScope.launch {
                guardarTokenFcmUpdate(uid, token)
            }
        }
    }

    /**
     * Reads the affiliate once, emits Success, then attaches the live listener and the
     * union-dependent loads. Any failure before Success ends in an Error state.
     */
    fun cargar() {
        viewModelScope.launch {
            try {
                val uid = auth.currentUser?.uid ?: run {
                    _state.value = HomeAfiliadoState.Error("No hay sesión activa")
                    return@launch
                }
                // Set before the document read, whereas sindicatoUidActual is only set once the
                // document exists, so refresh stays inert if the affiliate is missing.
                afiliadoUidActual = uid

                val doc = db.collection("afiliados").document(uid).get().await()

                if (!doc.exists()) {
                    _state.value = HomeAfiliadoState.Error("Afiliado no encontrado")
                    return@launch
                }

                // A missing union uid becomes empty, which skips the union, feed and vote loading
                // further down.
                val sindicatoUid = doc.getString("sindicatoUid") ?: ""
                sindicatoUidActual = sindicatoUid

                // If the field is absent or not a list, the safe cast yields null and an empty set
                // is stored.
                @Suppress("UNCHECKED_CAST")
                val appsSeleccionadas = (doc.get("appsSeleccionadas") as? List<String>)?.toSet() ?: emptySet<String>()
                // apply() commits the preferences asynchronously, so this step does not block the
                // coroutine.
                getApplication<Application>()
                    .getSharedPreferences("paro_app_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("sindicato_uid", sindicatoUid)
                    .putStringSet("apps_seleccionadas", appsSeleccionadas)
                    .apply()

                val afiliado = AfiliadoData(
                    uid = uid,
                    nombre = doc.getString("nombre") ?: "",
                    apellido = doc.getString("apellido") ?: "",
                    email = doc.getString("email") ?: "",
                    scoring = (doc.getLong("scoring") ?: 100).toInt(),
                    estado = doc.getString("estado") ?: "pendiente",
                    sindicatoUid = sindicatoUid,
                    fechaVencimientoSuscripcion = doc.getTimestamp("fechaVencimientoSuscripcion")
                )

                // Success is emitted before the union profile, feed and votes load, so the screen
                // can show the affiliate while those are still pending.
                _state.value = HomeAfiliadoState.Success(afiliado)

                // Mantiene fotos, scoring, estado y vencimiento al día mientras la pantalla está abierta
                afiliadoListener?.remove()
                // Each snapshot copies the first-read afiliado, so nombre, apellido and email keep
                // their initial values. Listener errors and missing snapshots leave the state
                // unchanged.
                afiliadoListener = db.collection("afiliados").document(uid)
                    .addSnapshotListener { snap, _ ->
                        if (snap != null && snap.exists()) {
                            _afiliadoFotoPerfil.value = snap.getString("fotoPerfil") ?: ""
                            _afiliadoFotoPortada.value = snap.getString("fotoPortada") ?: ""

                            val scoringActualizado = (snap.getLong("scoring") ?: 100).toInt()
                            val estadoActualizado = snap.getString("estado") ?: "pendiente"
                            val fechaVenc = snap.getTimestamp("fechaVencimientoSuscripcion")

                            val afiliadoActualizado = afiliado.copy(scoring = scoringActualizado, estado = estadoActualizado, fechaVencimientoSuscripcion = fechaVenc)
                            _state.value = HomeAfiliadoState.Success(afiliadoActualizado)
                        }
                    }

                // cargarSindicato and cargarFeed run one after the other in this coroutine, and
                // the vote listener is registered only after both finish. Both catch their own
                // errors, so a failure there never turns the state into Error.
                if (afiliado.sindicatoUid.isNotBlank()) {
                    cargarSindicato(afiliado.sindicatoUid)
                    cargarFeed(afiliado.sindicatoUid, uid)
                    escucharVotacionActiva(afiliado.sindicatoUid, uid)
                }

            } catch (e: Exception) {
                // Only failures in the affiliate read or the preference and listener setup reach
                // this point.
                _state.value = HomeAfiliadoState.Error("Error al cargar datos")
            }
        }
    }

    /**
     * Reloads only the feed, not the affiliate or the union. If cargar has not set both uids, the
     * refreshing flag still flips on and off with no query.
     */
    fun refresh() {
        viewModelScope.launch {
            _isRefreshing.value = true
            try {
                if (sindicatoUidActual.isNotBlank() && afiliadoUidActual.isNotBlank()) {
                    cargarFeed(sindicatoUidActual, afiliadoUidActual)
                }
            } catch (e: Exception) { }
            _isRefreshing.value = false
        }
    }

    /**
     * If the read fails, the three union flows keep their previous values.
     */
    private suspend fun cargarSindicato(sindicatoUid: String) {
        try {
            val doc = db.collection("sindicatos").document(sindicatoUid).get().await()
            _sindicatoNombre.value = doc.getString("nombreSindicato") ?: ""
            _sindicatoFotoPerfil.value = doc.getString("fotoPerfil") ?: ""
            _sindicatoPortada.value = doc.getString("fotoPortada") ?: ""
        } catch (e: Exception) { }
    }

    /**
     * Watches every vote of the union in the four listed states and picks one to show. Snapshot
     * errors arrive as a null snapshot and clear the vote.
     */
    private fun escucharVotacionActiva(sindicatoUid: String, afiliadoUid: String) {
        votacionListener?.remove()
        votacionListener = db.collection("votaciones")
            .whereEqualTo("sindicatoUid", sindicatoUid)
            .whereIn("estado", listOf("activa", "paro_aprobado", "paro_activo", "finalizada"))
            .addSnapshotListener { snap, _ ->
                if (snap == null || snap.isEmpty) {
                    _votacionActiva.value = null; return@addSnapshotListener
                }

                // Se muestra primero la votación con el estado más relevante
                val prioridad = mapOf("paro_activo" to 0, "paro_aprobado" to 1, "activa" to 2, "finalizada" to 3)
                // The document with the lowest rank wins. For example, activa (2) and
                // paro_aprobado (1) yield paro_aprobado. The null fallback cannot trigger, because
                // empty snapshots returned above.
                val doc = snap.documents.sortedBy { prioridad[it.getString("estado")] }.firstOrNull()
                    ?: return@addSnapshotListener

                // A missing state is treated as "activa".
                val estadoVotacion = doc.getString("estado") ?: "activa"

                // Because of the ranking, the top document is "finalizada" only when every match
                // is finished, so in that case the vote is cleared.
                if (estadoVotacion == "finalizada") {
                    val hayActiva = snap.documents.any { it.getString("estado") != "finalizada" }
                    if (!hayActiva) { _votacionActiva.value = null; return@addSnapshotListener }
                }

                // Processing suspends, so it runs in a coroutine launched for each snapshot.
                viewModelScope.launch {
                    procesarVotacionActiva(doc, afiliadoUid, estadoVotacion)
                }
            }
    }

    /**
     * Each of these three runs in viewModelScope, so it is cancelled when the ViewModel is
     * cleared.
     */
    internal fun cerrarVotacionSiVencio(votacionId: String, cierreVotacion: Timestamp) {
        // The caller returns at once; the wait and close happen later in the coroutine.
        viewModelScope.launch {
            esperarYCerrarVotacion(votacionId, cierreVotacion)
        }
    }

    internal fun finalizarParoSiVencio(votacionId: String, finParo: Timestamp) {
        viewModelScope.launch { esperarYFinalizarParo(votacionId, finParo) }
    }

    internal fun activarParoSiLlegoLaHora(votacionId: String, fechaParo: Timestamp) {
        viewModelScope.launch {
            esperarYActivarParo(votacionId, fechaParo)
        }
    }

    /**
     * Fetches the ten newest posts by timestamp, then reads the affiliate's own reaction for each
     * post, one post at a time. A failure of the main query leaves the previous feed in place.
     */
    private suspend fun cargarFeed(sindicatoUid: String, afiliadoUid: String) {
        try {
            val snap = db.collection("sindicatos").document(sindicatoUid)
                .collection("publicaciones")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(10).get().await()

            val items = mutableListOf<PublicacionFeedData>()
            for (doc in snap.documents) {
                val timestamp = doc.getTimestamp("timestamp")
                val ahora = System.currentTimeMillis()
                // A post without a timestamp gets a difference of 0 and shows "Hace menos de 1
                // hora". A future timestamp gives a negative difference and the same text.
                val diff = if (timestamp != null) ahora - timestamp.toDate().time else 0L
                // Integer division truncates. For example, 5 h gives "Hace 5 horas", 1 h gives
                // "Hace 1 hora", 30 h gives dias 1 and "Hace 1 día", and 50 h gives "Hace 2 días".
                val horas = diff / (1000 * 60 * 60)
                val dias = horas / 24
                val tiempo = when {
                    horas < 1 -> "Hace menos de 1 hora"
                    horas < 24 -> "Hace $horas hora${if (horas > 1) "s" else ""}"
                    dias == 1L -> "Hace 1 día"
                    else -> "Hace $dias días"
                }

                // Reacción propia del afiliado; si falla la lectura se muestra sin reacción
                val reaccion = try {
                    db.collection("sindicatos").document(sindicatoUid)
                        .collection("publicaciones").document(doc.id)
                        .collection("reacciones").document(afiliadoUid).get().await()
                } catch (e: Exception) { null }
                // Empty means the affiliate has not reacted, or the read failed.
                val tipo = if (reaccion?.exists() == true) reaccion.getString("tipo") ?: "" else ""

                items.add(PublicacionFeedData(
                    id = doc.id,
                    texto = doc.getString("texto") ?: "",
                    fecha = tiempo,
                    pulgares = (doc.getLong("pulgares") ?: 0).toInt(),
                    negativos = (doc.getLong("negativos") ?: 0).toInt(),
                    mediaUrl = doc.getString("mediaUrl") ?: "",
                    mediaType = doc.getString("mediaType") ?: "",
                    miReaccion = tipo
                ))
            }
            // The feed is replaced in one step, only after every post and reaction has been read.
            _feed.value = items
        } catch (e: Exception) { }
    }

    /**
     * Toggles or switches the affiliate's reaction on a post. "like" maps to pulgares and any
     * other type to negativos in Firestore.
     */
    fun reaccionar(publicacionId: String, tipo: String) {
        viewModelScope.launch {
            val uid = auth.currentUser?.uid ?: return@launch
            // Empty until cargar has read the affiliate; in that case nothing happens.
            val sindicatoUid = sindicatoUidActual
            if (sindicatoUid.isBlank()) return@launch
            val ref = db.collection("sindicatos").document(sindicatoUid)
                .collection("publicaciones").document(publicacionId)
            val reaccionRef = ref.collection("reacciones").document(uid)
            try {
                // This read happens outside the transactions below and decides which of the two
                // transactions runs.
                val reaccionExistente = reaccionRef.get().await()
                val tipoActual = if (reaccionExistente.exists()) reaccionExistente.getString("tipo") ?: "" else ""

                // Repetir la misma reacción la quita
                if (tipoActual == tipo) {
                    // The reaction document is deleted in this transaction, together with the
                    // counter, which drops by 1 but never below 0.
                    db.runTransaction { tx ->
                        val snap = tx.get(ref)
                        val campo = if (tipo == "like") "pulgares" else "negativos"
                        val actual = (snap.getLong(campo) ?: 0).toInt()
                        tx.update(ref, campo, maxOf(0, actual - 1))
                        tx.delete(reaccionRef)
                    }.await()

                    // Mirrors the server change locally so the UI updates without reloading the
                    // feed, with the same floor at 0.
                    _feed.value = _feed.value.map { data ->
                        if (data.id == publicacionId) data.copy(
                            pulgares = if (tipo == "like") maxOf(0, data.pulgares - 1) else data.pulgares,
                            negativos = if (tipo == "dislike") maxOf(0, data.negativos - 1) else data.negativos,
                            miReaccion = ""
                        ) else data
                    }
                    // The removal path ends here; the set or switch path below is skipped.
                    return@launch
                }

                // Switching from one reaction to the other adds 1 to the new counter and takes 1
                // from the old one, floored at 0, in the same transaction. A first reaction only
                // adds. The reaction document is written in it too, so both change or neither does.
                db.runTransaction { tx ->
                    val snap = tx.get(ref)
                    val campoNuevo = if (tipo == "like") "pulgares" else "negativos"
                    val campoViejo = if (tipo == "like") "negativos" else "pulgares"
                    val actualNuevo = (snap.getLong(campoNuevo) ?: 0).toInt()
                    // Example: switching from dislike to like with pulgares 4 and negativos 2
                    // leaves pulgares 5 and negativos 1.
                    tx.update(ref, campoNuevo, actualNuevo + 1)
                    if (tipoActual.isNotBlank()) {
                        val actualViejo = (snap.getLong(campoViejo) ?: 0).toInt()
                        tx.update(ref, campoViejo, maxOf(0, actualViejo - 1))
                    }
                    // set overwrites any earlier reaction document for this affiliate.
                    tx.set(reaccionRef, hashMapOf("tipo" to tipo, "timestamp" to Timestamp.now()))
                }.await()

                // Local mirror of the transaction. A first like adds 1 to pulgares only, while a
                // switch also takes 1 from the old counter, never going below 0.
                _feed.value = _feed.value.map { data ->
                    if (data.id == publicacionId) {
                        val nuevosPulgares = when {
                            tipo == "like" -> data.pulgares + 1
                            tipoActual == "like" -> maxOf(0, data.pulgares - 1)
                            else -> data.pulgares
                        }
                        val nuevosNegativos = when {
                            tipo == "dislike" -> data.negativos + 1
                            tipoActual == "dislike" -> maxOf(0, data.negativos - 1)
                            else -> data.negativos
                        }
                        data.copy(pulgares = nuevosPulgares, negativos = nuevosNegativos, miReaccion = tipo)
                    } else data
                }

            } catch (e: Exception) { }
        }
    }

    /**
     * Records or changes the affiliate's vote. isVotando stays true until the transaction ends,
     * and any failure sets errorVoto.
     */
    fun votar(votacionId: String, voto: String) {
        viewModelScope.launch {
            _isVotando.value = true
            _errorVoto.value = ""
            try {
                // Without a session the busy flag is reset here, because the early return skips
                // the reset at the end.
                val uid = auth.currentUser?.uid ?: run { _isVotando.value = false; return@launch }
                val votacionRef = db.collection("votaciones").document(votacionId)
                val votoRef = votacionRef.collection("votos").document(uid)

                // El voto y los contadores se escriben juntos; un voto repetido no vuelve a sumar
                db.runTransaction { tx ->
                    val snap = tx.get(votacionRef)
                    // Both documents are read before any write, as Firestore transactions require
                    // reads to come before writes.
                    val votoSnap = tx.get(votoRef)
                    val campo = if (voto == "si") "votosSi" else "votosNo"
                    // Any stored vote other than "si" counts as a votosNo vote.
                    val campoAnterior = if (votoSnap.exists()) {
                        if (votoSnap.getString("voto") == "si") "votosSi" else "votosNo"
                    } else null
                    // Writes happen only while the vote is "activa" and the choice differs from
                    // the stored one. Otherwise the transaction writes nothing and succeeds
                    // silently. Example: a first "si" adds 1 to votosSi and totalVotos, while
                    // switching from si to no adds 1 to votosNo and takes 1 from votosSi, leaving
                    // the total unchanged.
                    if (snap.getString("estado") == "activa" && campoAnterior != campo) {
                        val actual = (snap.getLong(campo) ?: 0).toInt()
                        tx.set(votoRef, hashMapOf("voto" to voto, "timestamp" to Timestamp.now()))
                        tx.update(votacionRef, campo, actual + 1)
                        if (campoAnterior == null) {
                            val totalActual = (snap.getLong("totalVotos") ?: 0).toInt()
                            tx.update(votacionRef, "totalVotos", totalActual + 1)
                        } else {
                            val actualAnterior = (snap.getLong(campoAnterior) ?: 0).toInt()
                            tx.update(votacionRef, campoAnterior, maxOf(0, actualAnterior - 1))
                        }
                    }
                    // The transaction's result value is unused.
                    null
                }.await()
            } catch (e: Exception) { _errorVoto.value = "No se pudo registrar tu voto. Intentá de nuevo" }
            // Reached after both success and failure, so the busy flag is always cleared.
            _isVotando.value = false
        }
    }

    /**
     * The listeners are not tied to viewModelScope, so they must be removed here; the coroutines
     * are cancelled with the scope.
     */
    override fun onCleared() {
        super.onCleared()
        votacionListener?.remove()
        afiliadoListener?.remove()
    }
}
