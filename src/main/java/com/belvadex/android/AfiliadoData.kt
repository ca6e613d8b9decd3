/*
 * Holds one affiliate record; every field has a default, so it builds without arguments, with
 * scoring starting at 100.
 */
package com.belvadex.android

import com.google.firebase.Timestamp

data class AfiliadoData(
    val uid: String = "",
    val nombre: String = "",
    val apellido: String = "",
    val email: String = "",
    val scoring: Int = 100,
    val estado: String = "pendiente",
    val sindicatoUid: String = "",
    val fechaVencimientoSuscripcion: Timestamp? = null
)
