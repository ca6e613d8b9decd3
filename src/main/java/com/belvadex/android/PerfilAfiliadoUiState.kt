/*
 * Models the states a profile view can be in: loading, an error carrying a message, or success
 * carrying the profile's fields and an integer scoring.
 */
package com.belvadex.android

// Estado principal
sealed class PerfilAfiliadoUiState {
    object Loading : PerfilAfiliadoUiState()
    data class Error(val message: String) : PerfilAfiliadoUiState()
    data class Success(
        val nombre: String,
        val apellido: String,
        val email: String,
        val fotoPerfil: String,
        val fotoPortada: String,
        val scoring: Int,
        val estado: String
    ) : PerfilAfiliadoUiState()
}
