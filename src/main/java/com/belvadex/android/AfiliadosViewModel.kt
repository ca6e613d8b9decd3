/*
 * Loads from Firestore the affiliates whose sindicatoUid equals the signed-in user's uid, and
 * exposes them as an AfiliadosState flow. cargar runs the query once at creation and again on each
 * refresh. refresh wraps cargar so that isRefreshing stays true until that load finishes. The
 * search text is only stored in busqueda; nothing here filters the list with it.
 */
package com.belvadex.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.tasks.await

class AfiliadosViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val db   = FirebaseFirestore.getInstance()

    /**
     * Starts as Loading. cargar never sets Loading again, so during a reload the previous list or
     * error stays visible until the new result replaces it.
     */
    private val _state        = MutableStateFlow<AfiliadosState>(AfiliadosState.Loading)
    val state: StateFlow<AfiliadosState> = _state

    private val _busqueda = MutableStateFlow("")
    val busqueda: StateFlow<String> = _busqueda

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing

    init { cargar() }

    /**
     * Returns the launched Job so refresh can wait on it; any exception from the query or the
     * mapping becomes the same generic Error.
     */
    fun cargar(): Job {
        return viewModelScope.launch {
            try {
                val uid = auth.currentUser?.uid
                    ?: run { _state.value = AfiliadosState.Error("Sin sesión"); return@launch }
                val snap = db.collection("afiliados")
                    .whereEqualTo("sindicatoUid", uid)
                    .get().await()
                // Missing fields fall back to the same defaults as the data class; for example,
                // scorings 80, missing and 95 become 80, 100 and 95, which sort to 100, 95, 80.
                val lista = snap.documents.map { doc ->
                    AfiliadoItem(
                        uid       = doc.id,
                        nombre    = doc.getString("nombre")    ?: "",
                        apellido  = doc.getString("apellido")  ?: "",
                        localidad = doc.getString("localidad") ?: "",
                        scoring   = doc.getLong("scoring")?.toInt() ?: 100,
                        estado    = doc.getString("estado")    ?: "pendiente",
                        fotoUrl   = doc.getString("fotoPerfil") ?: ""
                    )
                }.sortedByDescending { it.scoring }
                _state.value = AfiliadosState.Success(lista)
            } catch (e: Exception) {
                _state.value = AfiliadosState.Error("Error al cargar afiliados")
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            _isRefreshing.value = true
            // join suspends until cargar's coroutine completes, whether it set Success or Error,
            // and only then clears the flag.
            cargar().join()
            _isRefreshing.value = false
        }
    }

    /**
     * Only records the text; the list in state is not filtered by it here.
     */
    fun buscar(texto: String) { _busqueda.value = texto }
}
