/*
 * Carries the same eight zero-defaulted Int fields as InformeHistorialData, but as a separate
 * type.
 */
package com.belvadex.android

data class InformeParo(
    val totalAfiliados: Int = 0,
    val afiliadosQueVotaron: Int = 0,
    val afiliadosQueSiVotaron: Int = 0,
    val afiliadosQueNoVotaron: Int = 0,
    val afiliadosConApp: Int = 0,
    val afiliadosSinApp: Int = 0,
    val participacionPct: Int = 0,
    val adherenciaPct: Int = 0
)
