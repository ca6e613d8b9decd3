/*
 * Holds one past vote record with Firebase Timestamp dates, vote tallies and affected apps; every
 * property has a default, so Kotlin also generates a no-argument constructor.
 */
package com.belvadex.android

import com.google.firebase.Timestamp

data class VotacionHistorialData(
    val id: String = "",
    val motivo: String = "",
    val estado: String = "",
    val fechaParo: Timestamp? = null,
    val cierreVotacion: Timestamp? = null,
    val finParo: Timestamp? = null,
    val votosSi: Int = 0,
    val votosNo: Int = 0,
    val totalVotos: Int = 0,
    val appsAfectadas: List<String> = emptyList(),
    val informe: InformeHistorialData? = null
)
