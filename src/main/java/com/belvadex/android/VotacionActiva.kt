package com.belvadex.android

/**
 * Datos de una votación activa de paro.
 */
data class VotacionActiva(
    val id: String = "",
    val motivo: String = "",
    val appsAfectadas: List<String> = emptyList(),
    val votosSi: Int = 0,
    val votosNo: Int = 0,
    val totalVotos: Int = 0,
    val estado: String = "activa",
    val cierreVotacion: com.google.firebase.Timestamp? = null,
    val fechaParo: com.google.firebase.Timestamp? = null,
    val finParo: com.google.firebase.Timestamp? = null,
    val duracionParoMs: Long = 0L,
    val nombreSindicato: String = "",
    val quorumMinimo: Int = 30,
    val totalAfiliados: Int = 0
)
