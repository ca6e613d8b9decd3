package com.belvadex.android

// ─────────────────────────────────────────────────
// MODELOS
// ─────────────────────────────────────────────────

data class AppTrabajo(
    val nombre: String,
    val packageName: String,
    val categoria: String
)
