/*
 * Bundles a new vote's settings, with the paro length split into hours and minutes.
 */
package com.belvadex.android

import java.util.Date

data class VotacionInput(
    val appsAfectadas: List<String>,
    val duracionVotacionHoras: Int,
    val fechaParo: Date,
    val duracionParoHoras: Int,
    val duracionParoMinutos: Int,
    val motivo: String
)
