/*
 * Sleeps until voting closes, then counts the yes and no votes and marks a vote that is still
 * activa as either paro_aprobado, with an approval time, or finalizada.
 */
package com.belvadex.android

import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await

internal suspend fun HomeAfiliadoViewModel.esperarYCerrarVotacion(votacionId: String, cierreVotacion: com.google.firebase.Timestamp) {
    val ahora = System.currentTimeMillis()
    val finMs = cierreVotacion.toDate().time
    val diff  = finMs - ahora
    if (diff > 0) delay(diff)

    try {
        val doc = db.collection("votaciones").document(votacionId).get().await()
        // Skips votes already closed by another run.
        if (doc.getString("estado") != "activa") return
        val votosSi  = doc.getLong("votosSi")?.toInt() ?: 0
        val votosNo  = doc.getLong("votosNo")?.toInt() ?: 0
        // A strict majority is needed: 6 yes of 10 approves, but 5 of 10 gives exactly 50 and ends
        // as finalizada, and zero votes also finalizes.
        val total    = votosSi + votosNo
        // El paro se aprueba con más del 50 % de votos a favor
        if (total > 0 && votosSi * 100.0f / total > 50.0f) {
            db.collection("votaciones").document(votacionId)
                .update(mapOf(
                    "estado"      to "paro_aprobado",
                    "aprobadoAt"  to com.google.firebase.Timestamp.now()
                )).await()
        } else {
            db.collection("votaciones").document(votacionId)
                .update("estado", "finalizada").await()
        }
    } catch (_: Exception) {}
}
