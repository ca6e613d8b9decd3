package com.belvadex.android

import com.google.firebase.firestore.DocumentSnapshot

// Los estados sin prioridad conocida se ordenan al final
class VotacionPrioridadComparator(private val prioridad: Map<String, Int>) : Comparator<DocumentSnapshot> {
    /**
     * Lower priority values sort first; a missing "estado" field also takes 99.
     */
    override fun compare(a: DocumentSnapshot, b: DocumentSnapshot) =
        (prioridad[a.getString("estado")] ?: 99)
            .compareTo(prioridad[b.getString("estado")] ?: 99)
}
