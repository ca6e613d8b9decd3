/*
 * Closed set of six vote states: Cargando and SinVotacion carry no data, three wrap a
 * VotacionActiva, and Finalizada also adds its InformeParo.
 */
package com.belvadex.android

sealed class VotacionEstado {
    object Cargando : VotacionEstado()
    object SinVotacion : VotacionEstado()
    data class Activa(val votacion: VotacionActiva) : VotacionEstado()
    data class ParoAprobado(val votacion: VotacionActiva) : VotacionEstado()
    data class ParoActivo(val votacion: VotacionActiva) : VotacionEstado()
    data class Finalizada(val votacion: VotacionActiva, val informe: InformeParo) : VotacionEstado()
}
