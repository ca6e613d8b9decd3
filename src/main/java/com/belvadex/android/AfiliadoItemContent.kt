/*
 * Shows a header for one lazy-list item: a bold greeting with the affiliate's name, then a small
 * rounded badge whose color and label come from the estado string. Content is an extension on
 * LazyItemScope, so it can only be called inside a lazy list item block.
 */
package com.belvadex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AfiliadoItemContent(private val afiliado: AfiliadoData) {

    @Composable
    fun LazyItemScope.Content() {
        // The two chained padding calls add up to 16dp on each side, 16dp on top and 8dp on the
        // bottom.
        Column(
            modifier              = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 16.dp, bottom = 8.dp),
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = Alignment.Start
        ) {
            Text("Hola, ${afiliado.nombre}!",
                color = textoPrimario, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Matching is exact and case-sensitive. Any other value, such as "Aprobado" or
            // "suspendido", shows the raw string in textoSecundario.
            val (color, label) = when (afiliado.estado) {
                "rechazado" -> Pair(errorRojo, "✗ Rechazado")
                "pendiente" -> Pair(amarilloNeon, "⏳ Verificación pendiente")
                "aprobado"  -> Pair(exitoVerde, "✓ Verificado")
                else        -> Pair(textoSecundario, afiliado.estado)
            }
            // Padding before background spaces the badge 6dp below the greeting. Padding after it
            // insets the label within the 15%-alpha tint of the same color.
            Box(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .background(color.copy(alpha = 0.15f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart
            ) { Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
