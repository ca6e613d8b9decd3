/*
 * Counts down once a second to the strike's start date, writing a clock-style string into
 * countdown until the start passes.
 */
package com.belvadex.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Efecto de conteo regresivo para fecha de inicio del paro
internal suspend fun paroInicioCountdownEffect(
    votacion: VotacionAfiliadoData,
    countdown: MutableState<String>,
) {
    while (true) {
        // A missing date or a null from toDate ends the effect silently and leaves countdown
        // unchanged.
        val fechaParo = votacion.fechaParo ?: return
        val fechaInicio = fechaParo.toDate()?.time ?: return
        val ahora = System.currentTimeMillis()
        val diff = fechaInicio - ahora
        if (diff <= 0) {
            countdown.value = "¡Arrancando!"
            break
        }
        val horas = diff / (1000 * 60 * 60)
        val minutos = (diff % (1000 * 60 * 60)) / (1000 * 60)
        val segundos = (diff % (1000 * 60)) / 1000
        // Con horas: HH:MM:SS, sin horas: MM:SS
        val texto = if (horas > 0) {
            String.format("%02d:%02d:%02d", horas, minutos, segundos)
        } else {
            String.format("%02d:%02d", minutos, segundos)
        }
        countdown.value = texto
        delay(1000)
    }
}
