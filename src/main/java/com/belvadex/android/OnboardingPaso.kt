/*
 * Holds a step's number, texts, icon and optional action; only accion is nullable.
 */
package com.belvadex.android

import androidx.compose.ui.graphics.vector.ImageVector

data class OnboardingPaso(
    val numero: Int,
    val titulo: String,
    val descripcion: String,
    val icono: ImageVector,
    val accion: (() -> Unit)?,
    val textoBoton: String
)
