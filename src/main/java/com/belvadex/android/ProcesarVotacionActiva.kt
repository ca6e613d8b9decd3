/*
 * Builds one vote's view for the affiliate from its document and their own ballot, publishes it to
 * _votacionActiva, then passes the deadline matching the given state to cerrarVotacionSiVencio,
 * activarParoSiLlegoLaHora or finalizarParoSiVencio.
 */
package com.belvadex.android

import kotlinx.coroutines.tasks.await

@Suppress("UNCHECKED_CAST")
internal suspend fun HomeAfiliadoViewModel.procesarVotacionActiva(
    doc:             com.google.firebase.firestore.DocumentSnapshot,
    afiliadoUid:     String,
    estadoVotacion:  String
) {
    // The ballot lives in a votos subcollection keyed by the affiliate uid, so whether that
    // document exists tells whether they voted.
    val votoDoc = db.collection("votaciones").document(doc.id)
        .collection("votos").document(afiliadoUid)
        .get().await()
    val yaVote    = votoDoc.exists()
    // Either no ballot or a ballot without a voto field leaves miVoto empty.
    val queVoto   = if (yaVote) votoDoc.getString("voto") ?: "" else ""

    _votacionActiva.value = VotacionAfiliadoData(
        id                   = doc.id,
        motivo               = doc.getString("motivo") ?: "",
        appsAfectadas        = (doc.get("appsAfectadas") as? List<String>) ?: emptyList(),
        votosSi              = doc.getLong("votosSi")?.toInt() ?: 0,
        votosNo              = doc.getLong("votosNo")?.toInt() ?: 0,
        estado               = estadoVotacion,
        cierreVotacion       = doc.getTimestamp("cierreVotacion"),
        fechaParo            = doc.getTimestamp("fechaParo"),
        finParo              = doc.getTimestamp("finParo"),
        duracionParoHoras    = (doc.getLong("duracionParoHoras") ?: 0L).toInt(),
        nombreSindicato      = doc.getString("nombreSindicato") ?: "",
        yaVote               = yaVote,
        miVoto               = queVoto
    )

    // The estadoVotacion argument decides which deadline applies, not the document's own estado
    // field, and a missing timestamp skips the helper.
    if (estadoVotacion == "activa") {
        doc.getTimestamp("cierreVotacion")?.let {
            cerrarVotacionSiVencio(doc.id, it)
        }
    }

    if (estadoVotacion == "paro_aprobado") {
        doc.getTimestamp("fechaParo")?.let {
            activarParoSiLlegoLaHora(doc.id, it)
        }
    }

    if (estadoVotacion == "paro_activo") {
        doc.getTimestamp("finParo")?.let {
            finalizarParoSiVencio(doc.id, it)
        }
    }
}
