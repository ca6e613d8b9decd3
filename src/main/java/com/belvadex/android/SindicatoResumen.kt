/*
 * Holds a sindicato summary; every field defaults to empty, so it can be built without arguments.
 */
package com.belvadex.android

data class SindicatoResumen(
    val uid:               String = "",
    val nombreSindicato:   String = "",
    val descripcion:       String = "",
    val appsRepresentadas: List<String> = emptyList()
)
