/*
 * Ticks once a second, writing the time left until the strike ends into tiempoParo as hours,
 * minutes and seconds.
 */
package com.belvadex.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Efecto de conteo regresivo del paro
internal suspend fun paroCountdownEffect(
    votacion: VotacionAfiliadoData,
    tiempoParo: MutableState<String>,
) {
    while (true) {
        // Returns without writing anything if the end time is missing or toDate yields null.
        val finParo = votacion.finParo ?: return
        val fin = finParo.toDate()?.time ?: return
        val ahora = System.currentTimeMillis()
        val diff = fin - ahora
        if (diff <= 0) {
            tiempoParo.value = "Finalizando..."
            break
        }
        // diff is in milliseconds; for example, 3,725,000 ms gives 1h 2m 5s.
        val horas = diff / (1000 * 60 * 60)
        val minutos = (diff % (1000 * 60 * 60)) / (1000 * 60)
        val segundos = (diff % (1000 * 60)) / 1000
        tiempoParo.value = "${horas}h ${minutos}m ${segundos}s"
        delay(1000)
    }
}
