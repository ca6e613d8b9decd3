/*
 * Fetches a payment link for a given currency from the Firebase callable crearPreferenciaPago and
 * exposes progress, error text and the link as separate StateFlows. crearPreferencia raises the
 * loading flag, clears the old error, awaits the call, then sets either the link or an error.
 * limpiarLink and limpiarError reset those flows so a consumed value is not acted on twice.
 */
package com.belvadex.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class SuscripcionViewModel : ViewModel() {

    private val functions = FirebaseFunctions.getInstance()

    private val _cargando   = MutableStateFlow(false)
    val cargando: StateFlow<Boolean> = _cargando

    private val _error      = MutableStateFlow<String?>(null)
    val error: StateFlow<String?>    = _error

    private val _linkPago   = MutableStateFlow<String?>(null)
    val linkPago: StateFlow<String?> = _linkPago

    fun crearPreferencia(moneda: String) {
        viewModelScope.launch {
            _cargando.value = true
            _error.value    = null
            try {
                val params = hashMapOf("moneda" to moneda)
                val resultado = functions
                    .getHttpsCallable("crearPreferenciaPago")
                    .call(params)
                    .await()

                @Suppress("UNCHECKED_CAST")
                val data = resultado.data as? Map<String, Any>
                // The result must be a map whose init_point is a String; any other shape or a
                // missing key takes the else branch instead of throwing.
                val initPoint = data?.get("init_point") as? String
                if (initPoint != null) {
                    _linkPago.value = initPoint
                } else {
                    _error.value = "No se pudo obtener el link de pago"
                }
            } catch (e: Exception) {
                _error.value = "Error al conectar con el servidor de pagos"
            }
            // Reached after both the try and the catch paths, so the loading flag drops whether
            // the call succeeded or failed.
            _cargando.value = false
        }
    }

    fun limpiarLink() { _linkPago.value = null }
    fun limpiarError() { _error.value = null }
}
