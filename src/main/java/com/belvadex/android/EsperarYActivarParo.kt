/*
 * Sleeps until the strike start time, then switches a vote document from paro_aprobado to
 * paro_activo and records when it started in paroIniciadoAt.
 */
package com.belvadex.android

import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await

internal suspend fun HomeAfiliadoViewModel.esperarYActivarParo(votacionId: String, fechaParo: com.google.firebase.Timestamp) {
    val ahora = System.currentTimeMillis()
    val finMs = fechaParo.toDate().time
    val diff  = finMs - ahora
    if (diff > 0) delay(diff)

    try {
        val doc = db.collection("votaciones").document(votacionId).get().await()
        // Rechecking the fresh state skips documents that have already moved on or are missing;
        // read and write errors are swallowed.
        if (doc.getString("estado") != "paro_aprobado") return
        db.collection("votaciones").document(votacionId)
            .update(mapOf(
                "estado"        to "paro_activo",
                "paroIniciadoAt" to com.google.firebase.Timestamp.now()
            )).await()
    } catch (_: Exception) {}
}
