/*
 * Holds one record built by ParoActivoViewModel from a Firestore votaciones document; every field
 * has a default, so only fechaFin can be null and estado starts as paro_activo.
 */
package com.belvadex.android

import com.google.firebase.Timestamp

data class ParoActivoData(
    val id:                  String  = "",
    val nombreSindicato:     String  = "",
    val motivo:              String  = "",
    val appsAfectadas:       List<String> = emptyList(),
    val appBloqueada:        String  = "",
    val votosSi:             Int     = 0,
    val votosNo:             Int     = 0,
    val fechaFin:            Timestamp? = null,
    val duracionParoHoras:   Int     = 0,
    val estado:              String  = "paro_activo",
)
