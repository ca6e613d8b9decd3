/*
 * Both handlers work only on MutableState holders owned by the caller, so every write they make
 * recomposes the registration screen. The toggle handler swaps the selected package-name list for
 * a new one. The submit handler writes the first failure message into errorMsg, and only when no
 * check fails does it clear errorMsg and forward the current values, untrimmed, to
 * RegistroSindicatoViewModel.registrar.
 */
package com.belvadex.android

import android.net.Uri
import androidx.compose.runtime.MutableState

// Helpers for the sindicato registration screen: the handlers for toggling an app selection
// and for validating and submitting the registration form.

// --- Logic for the app-selection and submit handlers ---------------------------------------------

/**
 * Adds the app's package name to the selection list, or removes it when the app
 * was already selected.
 */
private fun onAppToggled(
    seleccionada: Boolean,
    app: AppTrabajo,
    appsSeleccionadas: MutableState<List<String>>
) {
    // seleccionada is the state before this tap, so a selected app is removed and an unselected
    // one appended. Assigning a new list, rather than mutating the old one, is what lets the
    // MutableState notify Compose.
    appsSeleccionadas.value = if (seleccionada) appsSeleccionadas.value - app.packageName
    else appsSeleccionadas.value + app.packageName
}

/**
 * Validates every registration field in order and, if the form is complete,
 * submits it to the ViewModel. The first failed check sets a descriptive error
 * message and nothing is submitted.
 */
private fun validateAndRegister(
    sindicatoViewModel: RegistroSindicatoViewModel,
    nombreSindicato: MutableState<String>,
    errorMsg: MutableState<String>,
    cuit: MutableState<String>,
    nombreRepresentante: MutableState<String>,
    telefono: MutableState<String>,
    fotoRepresentanteUri: MutableState<Uri?>,
    email: MutableState<String>,
    password: MutableState<String>,
    actaUri: MutableState<Uri?>,
    resolucionUri: MutableState<Uri?>,
    appsSeleccionadas: MutableState<List<String>>,
    descripcion: MutableState<String>
) {
    // Branches are tried top to bottom, so only the first missing field's message is shown.
    // descripcion is never checked and may be submitted empty.
    when {
        // isBlank treats whitespace-only input as missing, but values that pass are sent without
        // trimming.
        nombreSindicato.value.isBlank() -> errorMsg.value = "Ingresa el nombre del sindicato"
        cuit.value.isBlank() -> errorMsg.value = "Ingresa el CUIT"
        nombreRepresentante.value.isBlank() -> errorMsg.value = "Ingresa el nombre del representante"
        telefono.value.isBlank() -> errorMsg.value = "Ingresa el telefono"
        // The Uri checks only test for null; whether the picked content can be read is not checked
        // here.
        fotoRepresentanteUri.value == null -> errorMsg.value = "Adjunta la foto del representante"
        email.value.isBlank() -> errorMsg.value = "Ingresa el email"
        // Only the length is checked: five characters are rejected and six are accepted, even if
        // all six are spaces.
        password.value.length < 6 -> errorMsg.value = "La contrasena debe tener al menos 6 caracteres"
        actaUri.value == null -> errorMsg.value = "Adjunta el acta de constitucion"
        resolucionUri.value == null -> errorMsg.value = "Adjunta la resolucion ministerial"
        // Reached only after every earlier field passes, so an empty app list is reported last.
        appsSeleccionadas.value.isEmpty() -> errorMsg.value = "Selecciona al menos una app a representar"
        else -> {
            // Clears any message left from an earlier failed attempt.
            errorMsg.value = ""
            // The !! calls rely on the null checks above having passed for the three Uris.
            sindicatoViewModel.registrar(
                nombreSindicato = nombreSindicato.value,
                descripcion = descripcion.value,
                cuit = cuit.value,
                nombreRepresentante = nombreRepresentante.value,
                telefono = telefono.value,
                email = email.value,
                password = password.value,
                actaUri = actaUri.value!!,
                resolucionUri = resolucionUri.value!!,
                fotoRepresentanteUri = fotoRepresentanteUri.value!!,
                appsRepresentadas = appsSeleccionadas.value
            )
        }
    }
}
