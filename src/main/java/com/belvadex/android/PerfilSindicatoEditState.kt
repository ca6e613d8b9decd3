/*
 * Represents a load result as one of three states: still loading, loaded with text fields and
 * three integer counts, or failed with a message.
 */
package com.belvadex.android

/**
 * Being sealed, a when over these states can be exhaustive without an else branch.
 */
sealed class PerfilSindicatoEditState {
    object Loading : PerfilSindicatoEditState()
    /**
     * Every field is non-null, so code reading a Success never has to handle missing values.
     */
    data class Success(
        val nombreSindicato: String,
        val descripcion: String,
        val nombreRepresentante: String,
        val telefono: String,
        val email: String,
        val cuit: String,
        val estado: String,
        val fotoPerfil: String,
        val fotoPortada: String,
        val afiliados: Int,
        val parosRealizados: Int,
        val participacionPromedio: Int
    ) : PerfilSindicatoEditState()
    data class Error(val message: String) : PerfilSindicatoEditState()
}
