/*
 * Ticks once a second until the vote closes, writing the remaining time into tiempoRestante as
 * hours, minutes and seconds, then a closing message once it passes.
 */
package com.belvadex.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Efecto de conteo regresivo del cierre de votación
internal suspend fun votacionCierreCountdownEffect(
    votacion: VotacionAfiliadoData,
    tiempoRestante: MutableState<String>,
) {
    while (true) {
        // The close time is re-read on each tick; if it is null or toDate yields null, the
        // function returns without touching the state.
        val cierreVotacion = votacion.cierreVotacion ?: return
        val cierre = cierreVotacion.toDate()?.time ?: return
        val ahora = System.currentTimeMillis()
        val diff = cierre - ahora
        if (diff <= 0) {
            tiempoRestante.value = "Cerrando..."
            break
        }
        val horas = diff / (1000 * 60 * 60)
        val minutos = (diff % (1000 * 60 * 60)) / (1000 * 60)
        val segundos = (diff % (1000 * 60)) / 1000
        tiempoRestante.value = "${horas}h ${minutos}m ${segundos}s"
        delay(1000)
    }
}
