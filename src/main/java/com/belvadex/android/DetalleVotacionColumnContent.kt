/*
 * Draws the result panel for one vote: a header, one proportional bar each for yes and no votes,
 * and a footer with the total and the closing time. The caller supplies the percentages, the total
 * and the date formatter, and this class only lays them out; it does not derive them from the vote
 * counts. Calling the instance like a function inside a composable emits the UI, and the
 * ColumnScope argument is not used by the body.
 */
package com.belvadex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HowToVote
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat

/**
 * pctSi and pctNo are read on a 0–100 scale, because each is divided by 100 to get a fill
 * fraction; total is shown as given and is not checked against votosSi plus votosNo.
 */
class DetalleVotacionColumnContent(
    private val votacion: VotacionHistorialData,
    private val pctSi: Float,
    private val pctNo: Float,
    private val total: Int,
    private val sdf: SimpleDateFormat
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(
                modifier = Modifier.padding(bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null content description marks the icon as decorative, so accessibility
                // services skip it.
                Icon(Icons.Default.HowToVote, null, modifier = Modifier.size(18.dp), tint = naranjaHero)
                Spacer(modifier = Modifier.width(8.dp))
                Text("Resultado de la votación", color = textoPrimario, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }

            // Barra SÍ
            Row(modifier = Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("SÍ", color = exitoVerde, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(28.dp))
                // weight(1f) gives the track all width left over after the fixed 28 dp label and
                // 80 dp count, so both rows get tracks of equal length that line up.
                Box(modifier = Modifier.weight(1f).height(24.dp).background(bordeCard, RoundedCornerShape(12.dp))) {
                    // The fraction is of the track width: pctSi 62.5 becomes 0.625, so the green
                    // fill covers 62.5% of it, with the same rounded shape as the track.
                    Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(pctSi / 100f).background(exitoVerde, RoundedCornerShape(12.dp)))
                }
                // toInt truncates, so 62.9 shows as 62%, and the two labels can add up to less
                // than 100.
                Text("${votacion.votosSi} (${pctSi.toInt()}%)", color = exitoVerde, fontSize = 12.sp, modifier = Modifier.width(80.dp).padding(start = 8.dp))
            }
            // Barra NO
            Row(modifier = Modifier.padding(bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("NO", color = errorRojo, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(28.dp))
                Box(modifier = Modifier.weight(1f).height(24.dp).background(bordeCard, RoundedCornerShape(12.dp))) {
                    // Same mapping as the yes bar, driven by pctNo in red.
                    Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(pctNo / 100f).background(errorRojo, RoundedCornerShape(12.dp)))
                }
                Text("${votacion.votosNo} (${pctNo.toInt()}%)", color = errorRojo, fontSize = 12.sp, modifier = Modifier.width(80.dp).padding(start = 8.dp))
            }

            Divider(color = bordeCard)
            Spacer(modifier = Modifier.height(10.dp))
            // SpaceBetween pins the total to the left edge and the closing date to the right;
            // without a date, the total stays at the start.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("Total votos: $total", color = textoSecundario, fontSize = 13.sp)
                // The closing line is shown only when cierreVotacion is non-null, after converting
                // it with toDate() so sdf can format it.
                votacion.cierreVotacion?.let { cierre ->
                    Text("Cerró: ${sdf.format(cierre.toDate())}", color = textoSecundario, fontSize = 12.sp)
                }
            }
        }
    }
}
