/*
 * Holds one union's record, with tax identifier, contact, counters and photo fields, as an
 * immutable value; every property has a default, so construction without arguments works.
 */
package com.belvadex.android

data class SindicatoData(
    val uid: String = "",
    val nombreSindicato: String = "",
    val descripcion: String = "",
    val cuit: String = "",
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
