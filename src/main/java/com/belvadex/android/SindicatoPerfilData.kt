/*
 * Union profile fields carried by SindicatoPerfilState.Success; it matches SindicatoData minus
 * cuit, and all-default properties allow construction without arguments.
 */
package com.belvadex.android

data class SindicatoPerfilData(
    val uid: String = "",
    val nombreSindicato: String = "",
    val descripcion: String = "",
    val nombreRepresentante: String = "",
    val telefono: String = "",
    val email: String = "",
    val estado: String = "",
    val afiliados: Int = 0,
    val parosRealizados: Int = 0,
    val participacionPromedio: Int = 0,
    val fotoPerfil: String = "",
    val fotoPortada: String = ""
)
