/*
 * Shows a vote's state as a bold, colored label in a lazy list item, mapping the raw estado string
 * to both a caption and a color.
 */
package com.belvadex.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Texto con el estado de la votación
@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.VotacionEstadoText(
    votacion: VotacionAfiliadoData,
) {
                // Only the exact strings paro_aprobado and paro_activo get their own caption; any
                // other value, including an unknown one, reads as an active vote.
                val estadoTexto = when (votacion.estado) {
                    "paro_aprobado" -> "✅ Paro aprobado"
                    "paro_activo" -> "🚨 Paro en curso"
                    else -> "Votación activa"
                }
                // Colors follow the same three cases as the caption, so a new state must be added
                // to both whens.
                val estadoColor = when (votacion.estado) {
                    "paro_aprobado" -> exitoVerde
                    "paro_activo" -> errorRojo
                    else -> naranjaHero
                }
                Text(
                    text = estadoTexto,
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 12.dp),
                    color = estadoColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
}
