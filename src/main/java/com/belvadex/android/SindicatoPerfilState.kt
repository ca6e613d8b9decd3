/*
 * Models a profile load as loading, success with data, or error; sealed subclasses permit
 * exhaustive when checks.
 */
package com.belvadex.android

sealed class SindicatoPerfilState {
    object Loading : SindicatoPerfilState()
    data class Success(val data: SindicatoPerfilData) : SindicatoPerfilState()
    data class Error(val message: String) : SindicatoPerfilState()
}
