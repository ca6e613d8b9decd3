/*
 * Looks up the signed-in user's sindicatoUid in their afiliados document, then listens live to
 * votaciones documents for it whose estado is paro_activo or finalizada. Each snapshot is reduced
 * to one ParoActivoData in paro, preferring an active record. cargando turns false after the first
 * callback or on any early exit. paroFinalizadoFirestore turns true once a finalizada record's
 * finParo has passed. Nothing runs until cargar is called, and the one listener it holds is
 * replaced on each call and removed in onCleared.
 */
package com.belvadex.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class ParoActivoViewModel : ViewModel() {

    private val db   = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    private val _paro = MutableStateFlow<ParoActivoData?>(null)
    val paro: StateFlow<ParoActivoData?> = _paro

    /**
     * Starts true and is never set back to true, so a later cargar call does not show loading
     * again.
     */
    private val _cargando = MutableStateFlow(true)
    val cargando: StateFlow<Boolean> = _cargando

    private val _paroFinalizadoFirestore = MutableStateFlow(false)
    val paroFinalizadoFirestore: StateFlow<Boolean> = _paroFinalizadoFirestore

    /**
     * Kept so that a repeat cargar call and onCleared can detach the live query.
     */
    private var listener: ListenerRegistration? = null

    fun cargar(appBloqueada: String) {
        viewModelScope.launch {
            try {
                // With no signed-in user the load ends and paro stays null.
                val uid = auth.currentUser?.uid ?: run { _cargando.value = false; return@launch }
                val afiliado = db.collection("afiliados").document(uid).get().await()
                // If the field is missing, no listener is attached and paro stays null.
                val sindicatoUid = afiliado.getString("sindicatoUid") ?: run { _cargando.value = false; return@launch }

                // Removing the old registration first keeps a second cargar call from leaving two
                // listeners writing into the same flows.
                listener?.remove()
                listener = db.collection("votaciones")
                    .whereEqualTo("sindicatoUid", sindicatoUid)
                    .whereIn("estado", listOf("paro_activo", "finalizada"))
                    .addSnapshotListener { snap, _ ->
                        if (snap != null && !snap.isEmpty) {
                            // Ordenar: preferir paro_activo sobre finalizada
                            val docs = snap.documents.sortedBy {
                                // sortedBy is stable, so [finalizada, paro_activo] becomes
                                // [paro_activo, finalizada], and among several active documents
                                // the first one returned wins.
                                if (it.getString("estado") == "paro_activo") 0 else 1
                            }
                            val doc = docs.firstOrNull() ?: return@addSnapshotListener
                            // A document without estado is treated as active.
                            val estado = doc.getString("estado") ?: "paro_activo"
                            // appBloqueada comes from the caller, not the document. Missing
                            // numbers become 0, and the as? cast yields an empty list when
                            // appsAfectadas is absent or not a list.
                            _paro.value = ParoActivoData(
                                id               = doc.id,
                                nombreSindicato  = doc.getString("nombreSindicato") ?: "",
                                motivo           = doc.getString("motivo") ?: "",
                                appsAfectadas    = doc.get("appsAfectadas") as? List<String> ?: emptyList(),
                                appBloqueada     = appBloqueada,
                                votosSi          = (doc.getLong("votosSi") ?: 0).toInt(),
                                votosNo          = (doc.getLong("votosNo") ?: 0).toInt(),
                                fechaFin         = doc.getTimestamp("finParo"),
                                duracionParoHoras = (doc.getLong("duracionParoHoras") ?: 0).toInt(),
                                estado           = estado
                            )
                            // Marcar finalizado solo si el estado es finalizada
                            // y el Timestamp confirma que el período ya pasó
                            if (estado == "finalizada") {
                                val finParo = doc.getTimestamp("finParo")
                                // For example, a finParo an hour ahead keeps the flag false, and a
                                // missing finParo never sets it.
                                val paroTerminado = finParo != null &&
                                    System.currentTimeMillis() > finParo.toDate().time
                                if (paroTerminado) {
                                    // Only ever raised here, so a later snapshot back at
                                    // paro_activo leaves it true.
                                    _paroFinalizadoFirestore.value = true
                                }
                            }
                        }
                        // Runs on every callback, including a null snap on error and empty
                        // results, so loading ends even when nothing matches.
                        _cargando.value = false
                    }
            } catch (_: Exception) {
                // Catches a failed afiliados read, because await rethrows the task's exception.
                _cargando.value = false
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops Firestore callbacks once the ViewModel is gone.
        listener?.remove()
    }
}
