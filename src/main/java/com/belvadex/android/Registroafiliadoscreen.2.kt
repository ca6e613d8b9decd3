package com.belvadex.android

import android.net.Uri

// Handlers behind the registration form's actions. RegistroAfiliadoScreen reads its state and
// passes the current values plus callbacks that write the state back.

private fun validarPaso1(
    esGoogle: Boolean,
    nombre: String, apellido: String, localidad: String,
    email: String, password: String,
    onError: (String) -> Unit,
    onPaso: (Int) -> Unit
) {
    // Checks run in order and only the first failure is reported; on success the error is cleared
    // with an empty string before moving to step 2.
    when {
        nombre.isBlank()    -> onError("Ingresá tu nombre")
        apellido.isBlank()  -> onError("Ingresá tu apellido")
        localidad.isBlank() -> onError("Ingresá tu localidad")
        // Google accounts skip email and password, which are not needed for them.
        !esGoogle && email.isBlank() -> onError("Ingresá tu email")
        !esGoogle && password.length < 6 -> onError("La contraseña debe tener al menos 6 caracteres")
        else -> { onError(""); onPaso(2) }
    }
}

// Updates the search text and asks the view model for matching unions
private fun buscarSindicato(
    viewModel: RegistroAfiliadoViewModel,
    texto: String,
    onBusqueda: (String) -> Unit
) {
    onBusqueda(texto)
    viewModel.buscarSindicatos(texto)
}

// Picks a union from the results and clears the search text
private fun seleccionarSindicato(
    sindicato: SindicatoResumen,
    onSeleccion: (SindicatoResumen) -> Unit,
    onBusqueda: (String) -> Unit
) {
    onSeleccion(sindicato)
    onBusqueda("")
}

// Stores the profile screenshot of an app under its package name; a null result is ignored
private fun agregarCapturaApp(
    app: AppTrabajo,
    uri: Uri?,
    capturaAppsUris: Map<String, Uri>,
    onCapturas: (Map<String, Uri>) -> Unit
) {
    // Adding the pair builds a new map, so a second capture for the same package replaces the
    // first.
    if (uri != null) onCapturas(capturaAppsUris + (app.packageName to uri))
}

private fun enviarRegistro(
    esGoogle: Boolean,
    viewModel: RegistroAfiliadoViewModel,
    nombre: String, apellido: String, localidad: String, nroAfiliado: String,
    email: String, password: String,
    sindicatoSeleccionado: SindicatoResumen?,
    fotoCaraUri: Uri?, dniUri: Uri?,
    appsSeleccionadas: List<String>,
    capturaAppsUris: Map<String, Uri>,
    onError: (String) -> Unit
) {
    when {
        appsSeleccionadas.isEmpty() -> onError("Seleccioná al menos una app con la que trabajás")
        // Empty is caught above with its own message, so this only fires for exactly one app.
        appsSeleccionadas.size < 2 -> onError("Seleccioná al menos 2 apps")
        // Screenshots are keyed by package name, matching the entries in appsSeleccionadas.
        appsSeleccionadas.any { capturaAppsUris[it] == null } ->
            onError("Subí la captura de perfil de cada app seleccionada")
        else -> {
            onError("")
            // The union, face photo and ID photo must already be set, or the `!!` below throws
            // NullPointerException.
            if (esGoogle) {
                viewModel.registrarConGoogleExistente(
                    nombre, apellido, localidad, nroAfiliado,
                    sindicatoSeleccionado!!.uid, fotoCaraUri!!, dniUri!!,
                    appsSeleccionadas, capturaAppsUris
                )
            } else {
                viewModel.registrar(
                    nombre, apellido, email, password, localidad, nroAfiliado,
                    sindicatoSeleccionado!!.uid, fotoCaraUri!!, dniUri!!,
                    appsSeleccionadas, capturaAppsUris
                )
            }
        }
    }
}
