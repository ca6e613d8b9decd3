/*
 * Loads, once, when the view model is created, the work apps the signed-in union account
 * represents, and exposes them with loading and error flags as state flows. The init coroutine
 * reads the sindicatos document keyed by the user's uid and takes its appsRepresentadas package
 * list. It then keeps the APPS_TRABAJO entries whose packageName appears there.
 */
package com.belvadex.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class CrearVotacionFormViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    private val _appsDisponibles = MutableStateFlow<List<AppTrabajo>>(emptyList())
    val appsDisponibles: StateFlow<List<AppTrabajo>> = _appsDisponibles

    /**
     * Starts true and turns false once the load ends, also with no signed-in user.
     */
    private val _cargandoApps = MutableStateFlow(true)
    val cargandoApps: StateFlow<Boolean> = _cargandoApps

    /** Set when the union's document can't be read, instead of showing an empty list as its apps. */
    private val _errorApps = MutableStateFlow("")
    val errorApps: StateFlow<String> = _errorApps

    init {
        viewModelScope.launch {
            try {
                // The early return skips the final flag reset, so the flag is cleared here first.
                val uid = auth.currentUser?.uid ?: run { _cargandoApps.value = false; return@launch }
                val doc = db.collection("sindicatos").document(uid).get().await()
                @Suppress("UNCHECKED_CAST")
                val packages = doc.get("appsRepresentadas") as? List<String> ?: emptyList()
                // Order follows APPS_TRABAJO, and stored packages missing from it are dropped. A
                // missing or non-list field yields an empty list.
                _appsDisponibles.value = APPS_TRABAJO.filter { it.packageName in packages }
            } catch (e: Exception) {
                _errorApps.value = "No se pudieron cargar las apps: ${e.message}"
            }
            _cargandoApps.value = false
        }
    }
}
