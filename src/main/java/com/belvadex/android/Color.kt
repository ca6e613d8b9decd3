/*
 * Declares the palette as top-level Compose colors, each fully opaque; TextoBoton holds the same
 * value as FondoOscuro.
 */
package com.belvadex.android

import androidx.compose.ui.graphics.Color

// ── Paleta BelvaDex ──
val NaranjaHero    = Color(0xFFFF8C00)
val AmarilloNeon   = Color(0xFFFFD700)
val FondoOscuro    = Color(0xFF0A0A0F)
val SuperficieCard = Color(0xFF1A1A2E)
val BordeCard      = Color(0xFF2A2A3A)
val TextoPrimario  = Color(0xFFFFFFFF)
val TextoSecundario = Color(0xFFB0B0C0)
val ErrorRojo      = Color(0xFFFF4444)
val ExitoVerde     = Color(0xFF00C896)
val TextoBoton     = Color(0xFF0A0A0F)
