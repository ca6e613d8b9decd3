package com.belvadex.android

/**
 * Datos de una votación vistos por el afiliado, con su propio voto.
 */
data class VotacionAfiliadoData(
    val id: String = "",
    val motivo: String = "",
    val appsAfectadas: List<String> = emptyList(),
    val votosSi: Int = 0,
    val votosNo: Int = 0,
    val estado: String = "activa",
    val cierreVotacion: com.google.firebase.Timestamp? = null,
    val fechaParo: com.google.firebase.Timestamp? = null,
    val finParo: com.google.firebase.Timestamp? = null,
    val duracionParoHoras: Int = 0,
    val nombreSindicato: String = "",
    val yaVote: Boolean = false,
    val miVoto: String = ""
)
