package com.belvadex.android

// ─────────────────────────────────────────────────
// 1. MODELOS
// ─────────────────────────────────────────────────

data class AppTrabajo(
    val nombre: String,
    val packageName: String,
    val categoria: String
)
