/*
 * Holds eight Int totals and percentage fields, each defaulting to zero, so it can be built with
 * no arguments.
 */
package com.belvadex.android

data class InformeHistorialData(
    val totalAfiliados: Int = 0,
    val afiliadosQueVotaron: Int = 0,
    val afiliadosQueSiVotaron: Int = 0,
    val afiliadosQueNoVotaron: Int = 0,
    val afiliadosConApp: Int = 0,
    val afiliadosSinApp: Int = 0,
    val participacionPct: Int = 0,
    val adherenciaPct: Int = 0
)
