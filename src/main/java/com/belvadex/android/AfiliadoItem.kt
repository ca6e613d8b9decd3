/*
 * Holds one row of the affiliate list that AfiliadosViewModel builds from each Firestore document.
 */
package com.belvadex.android

data class AfiliadoItem(
    val uid: String = "",
    val nombre: String = "",
    val apellido: String = "",
    val localidad: String = "",
    val scoring: Int = 100,
    val estado: String = "pendiente",
    val fotoUrl: String = ""
)
