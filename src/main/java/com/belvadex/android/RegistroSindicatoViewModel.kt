/*
 * Carries out a union registration and an app-onboarding request for the UI, launching each
 * repository call in viewModelScope and publishing outcomes through read-only StateFlows.
 * registrar raises isLoading, awaits the repository result, stores it in registroState and then
 * lowers isLoading. solicitarAltaApp clears errorSolicitud before its call and sets a message only
 * when the repository returns false.
 */
package com.belvadex.android

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RegistroSindicatoViewModel : ViewModel() {

    private val repository = SindicatoRepository()

    /**
     * Stays null until the first registrar call finishes, so null means no result yet.
     */
    private val _registroState = MutableStateFlow<RegistroResult?>(null)
    val registroState: StateFlow<RegistroResult?> = _registroState

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    /** The last app request's failure, shown in its dialog; a new request clears it. */
    private val _errorSolicitud = MutableStateFlow("")
    val errorSolicitud: StateFlow<String> = _errorSolicitud

    fun registrar(
        nombreSindicato: String,
        descripcion: String,
        cuit: String,
        nombreRepresentante: String,
        telefono: String,
        email: String,
        password: String,
        actaUri: Uri,
        resolucionUri: Uri,
        fotoRepresentanteUri: Uri,
        appsRepresentadas: List<String>
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            val resultado = repository.registrarSindicato(
                nombreSindicato, descripcion, cuit, nombreRepresentante,
                telefono, email, password, actaUri, resolucionUri,
                fotoRepresentanteUri, appsRepresentadas
            )
            // Set before loading is lowered, so once isLoading reads false again registroState
            // already holds this call's result.
            _registroState.value = resultado
            _isLoading.value = false
        }
    }

    fun solicitarAltaApp(nombreApp: String, descripcion: String, emailSindicato: String) {
        // Only a failure is published, as errorSolicitud; there is no loading state to observe.
        viewModelScope.launch {
            // StateFlow drops a value equal to the current one, so resetting to "" first lets a
            // repeated failure emit the same message again.
            _errorSolicitud.value = ""
            if (!repository.solicitarAltaApp(nombreApp, descripcion, emailSindicato)) {
                _errorSolicitud.value = "No se pudo enviar la solicitud. Intenta de nuevo"
            }
        }
    }
}
