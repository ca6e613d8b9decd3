/*
 * Sleeps until the strike end time, then moves a paro_activo vote to finalizada and records
 * finParoAt.
 */
package com.belvadex.android

import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await

internal suspend fun HomeAfiliadoViewModel.esperarYFinalizarParo(votacionId: String, finParo: com.google.firebase.Timestamp) {
    val ahora = System.currentTimeMillis()
    val finMs = finParo.toDate().time
    val diff  = finMs - ahora
    // A past end time gives a diff of zero or less, so the check runs at once, and any error is
    // swallowed silently.
    if (diff > 0) delay(diff)

    try {
        val doc = db.collection("votaciones").document(votacionId).get().await()
        if (doc.getString("estado") != "paro_activo") return
        db.collection("votaciones").document(votacionId)
            .update(mapOf(
                "estado"    to "finalizada",
                "finParoAt" to com.google.firebase.Timestamp.now()
            )).await()
    } catch (_: Exception) {}
}
