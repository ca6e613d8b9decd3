/*
 * Draws one voting result card in Compose. A header row shows the motive and an approved or
 * rejected badge, followed by a tally line and an optional strike date. The caller supplies the
 * yes percentage, total and outcome already computed, so this card only formats them.
 */
package com.belvadex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat

internal class HistorialVotacionContent(
    private val votacion: VotacionActiva,
    private val pctSi: Float,
    private val total: Int,
    private val format: SimpleDateFormat,
    private val aprobado: Boolean,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // weight(1f) gives the motive all the leftover width, which keeps the badge at the
                // right end of the row.
                Text(votacion.motivo, color = textoPrimario, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                val fondo = if (aprobado) exitoVerde else errorRojo
                // The badge background uses the outcome colour at 15% alpha, while the label
                // inside uses the same colour fully opaque.
                Box(modifier = Modifier.background(fondo.copy(alpha = 0.15f), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp)) {
                    Text(text = if (aprobado) "Aprobado" else "Rechazado", color = if (aprobado) exitoVerde else errorRojo, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // pctSi is truncated rather than rounded, so 66.7 shows as 66%.
            Text("SÍ: ${votacion.votosSi} (${pctSi.toInt()}%) · NO: ${votacion.votosNo} · Total: $total", color = textoSecundario, fontSize = 12.sp)
            // The date line is left out when fechaParo is null; otherwise the date is formatted
            // with the SimpleDateFormat the caller passed in.
            votacion.fechaParo?.let { ts -> Text(text = "Paro: ${format.format(ts.toDate())}", color = textoSecundario, fontSize = 12.sp) }
        }
    }
}
