/*
 * Loads the signed-in user's sindicato profile and up to 30 of its latest votaciones from
 * Firestore and exposes them as state flows. Loading starts once, at creation: the user's uid
 * selects an "afiliados" document, its "sindicatoUid" field selects the "sindicatos" document, and
 * votaciones are fetched only after the profile succeeds. Missing fields fall back to empty
 * strings, zero or null instead of failing. A third flow tracks which votación the caller has
 * opened in detail.
 */
package com.belvadex.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class SindicatoAfiliadoViewModel : ViewModel() {
    private val auth = FirebaseAuth.getInstance()
    private val db   = FirebaseFirestore.getInstance()

    /**
     * Starts as Loading and becomes Success or Error once per load; every failure path sets the
     * same Error message, so a missing user, a missing sindicatoUid and a network failure look
     * identical to the UI.
     */
    private val _state = MutableStateFlow<SindicatoPerfilState>(SindicatoPerfilState.Loading)
    val state: StateFlow<SindicatoPerfilState> = _state

    /**
     * Stays empty until the profile loads, and also when the votaciones query fails, since
     * cargarVotaciones discards its exceptions.
     */
    private val _votaciones = MutableStateFlow<List<VotacionHistorialData>>(emptyList())
    val votaciones: StateFlow<List<VotacionHistorialData>> = _votaciones

    /**
     * Null means no detail is open.
     */
    private val _votacionDetalle = MutableStateFlow<VotacionHistorialData?>(null)
    val votacionDetalle: StateFlow<VotacionHistorialData?> = _votacionDetalle

    init { cargar() }

    private fun cargar() {
        viewModelScope.launch {
            try {
                // return@launch ends the coroutine right after setting Error, so no Firestore read
                // is made without a signed-in user.
                val uid = auth.currentUser?.uid ?: run {
                    _state.value = SindicatoPerfilState.Error("Error al cargar datos del sindicato"); return@launch
                }
                val afDoc = db.collection("afiliados").document(uid).get().await()
                // A missing afiliado document or a missing field both give null here and end in
                // Error.
                val sindicatoUid = afDoc.getString("sindicatoUid") ?: run {
                    _state.value = SindicatoPerfilState.Error("Error al cargar datos del sindicato"); return@launch
                }

                // A sindicatos document that does not exist still produces Success, with every
                // field at its empty or zero default.
                val doc = db.collection("sindicatos").document(sindicatoUid).get().await()
                val data = SindicatoPerfilData(
                    uid                   = sindicatoUid,
                    nombreSindicato       = doc.getString("nombreSindicato")       ?: "",
                    descripcion           = doc.getString("descripcion")           ?: "",
                    nombreRepresentante  = doc.getString("nombreRepresentante")   ?: "",
                    telefono              = doc.getString("telefono")              ?: "",
                    email                 = doc.getString("email")                 ?: "",
                    estado                = doc.getString("estado")                ?: "",
                    afiliados             = doc.getLong("afiliados")               ?.toInt() ?: 0,
                    parosRealizados       = doc.getLong("parosRealizados")         ?.toInt() ?: 0,
                    participacionPromedio = doc.getLong("participacionPromedio")   ?.toInt() ?: 0,
                    fotoPerfil            = doc.getString("fotoPerfil")            ?: "",
                    fotoPortada           = doc.getString("fotoPortada")           ?: ""
                )
                // Success is published before votaciones are fetched, so the profile can show
                // while the list is still empty; both run in the same coroutine.
                _state.value = SindicatoPerfilState.Success(data)
                cargarVotaciones(sindicatoUid)
            } catch (e: Exception) {
                _state.value = SindicatoPerfilState.Error("Error al cargar datos del sindicato")
            }
        }
    }

    /**
     * Filters on sindicatoUid and sorts on creadaAt, newest first, keeping 30. Firestore needs a
     * composite index for this pairing; any error leaves the previous list unchanged.
     */
    private suspend fun cargarVotaciones(sindicatoUid: String) {
        try {
            val snap = db.collection("votaciones")
                .whereEqualTo("sindicatoUid", sindicatoUid)
                .orderBy("creadaAt", Query.Direction.DESCENDING)
                .limit(30)
                .get().await()

            _votaciones.value = snap.documents.map { doc ->
                val inf = doc.get("informe") as? Map<*, *>
                VotacionHistorialData(
                    id              = doc.id,
                    motivo          = doc.getString("motivo")  ?: "",
                    estado          = doc.getString("estado")  ?: "",
                    fechaParo       = doc.getTimestamp("fechaParo"),
                    cierreVotacion  = doc.getTimestamp("cierreVotacion"),
                    finParo         = doc.getTimestamp("finParo"),
                    votosSi         = doc.getLong("votosSi")         ?.toInt() ?: 0,
                    votosNo         = doc.getLong("votosNo")         ?.toInt() ?: 0,
                    totalVotos      = doc.getLong("totalVotos")      ?.toInt() ?: 0,
                    appsAfectadas   = (doc.get("appsAfectadas") as? List<String>) ?: emptyList(),
                    informe         = if (inf != null) InformeHistorialData(
                        totalAfiliados      = (inf["totalAfiliados"]      as? Long)?.toInt() ?: 0,
                        afiliadosQueVotaron = (inf["afiliadosQueVotaron"] as? Long)?.toInt() ?: 0,
                        afiliadosQueSiVotaron = (inf["afiliadosQueSiVotaron"] as? Long)?.toInt() ?: 0,
                        afiliadosQueNoVotaron = (inf["afiliadosQueNoVotaron"] as? Long)?.toInt() ?: 0,
                        afiliadosConApp     = (inf["afiliadosConApp"]     as? Long)?.toInt() ?: 0,
                        afiliadosSinApp     = (inf["afiliadosSinApp"]     as? Long)?.toInt() ?: 0,
                        participacionPct    = (inf["participacionPct"]    as? Long)?.toInt() ?: 0,
                        adherenciaPct       = (inf["adherenciaPct"]       as? Long)?.toInt() ?: 0
                    ) else null
                )
            }
        } catch (_: Exception) {}
    }

    /**
     * Only sets the detail flow, with no Firestore read; cerrarDetalle clears it back to null.
     */
    fun verDetalle(votacion: VotacionHistorialData) { _votacionDetalle.value = votacion }
    fun cerrarDetalle() { _votacionDetalle.value = null }
}
