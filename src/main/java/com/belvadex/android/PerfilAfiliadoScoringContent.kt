/*
 * Renders the body of a scoring card from a PerfilAfiliadoUiState.Success. It shows the score as a
 * large number beside a star badge, a progress bar scaled from the score, and a message chosen by
 * score band. One color passed in tints the number, badge, star and bar. The class is built with
 * the state and color, then invoked as a composable.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Takes the success state and a color already chosen by the caller, and uses that color unchanged
 * for every tinted element.
 */
internal class PerfilAfiliadoScoringContent(
    private val state: PerfilAfiliadoUiState.Success,
    private val scoringColor: Color,
) {
    // Content of the scoring card
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // The inner column adds 20dp of padding on every side, so all rows sit inset from the card
        // edge.
        Column(
            modifier = Modifier.padding(all = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // SpaceBetween places the label and number at the start edge and the star badge at the
            // end edge of the full width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text(
                        text = "Tu scoring",
                        color = TextoSecundario,
                        fontSize = 13.sp,
                    )
                    // Shown as the value's plain string form, with no rounding or suffix.
                    Text(
                        text = state.scoring.toString(),
                        color = scoringColor,
                        fontSize = 42.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // A 64dp circle tinted at 10% of the score color sits behind the star.
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .background(scoringColor.copy(alpha = 0.1f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The 32dp star is half the circle's size and centered in it, leaving an even
                    // ring of tint around it.
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = scoringColor,
                    )
                }
            }
            // 12dp separates the number row from the bar, and the 8dp spacer below separates the
            // bar from the message.
            Spacer(
                modifier = Modifier.height(12.dp),
            )
            // Maps the 0–100 score onto the indicator's 0..1 range, so a score of 73 gives 0.73.
            // The float divisor keeps integer division from truncating the result to 0.
            val scoringFloat = state.scoring / 100.0f
            // A corner radius of 3dp is half the 6dp height, which gives the bar fully rounded
            // ends.
            LinearProgressIndicator(
                progress = scoringFloat,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp)),
                color = scoringColor,
                trackColor = BordeCard,
            )
            Spacer(
                modifier = Modifier.height(8.dp),
            )
            Text(
                text = when {
                    // Order matters because the first true branch wins: 80 and up is excellent, 50
                    // to 79 is medium, and below 50 is low.
                    state.scoring >= 80 -> "Excelente participación. ¡Seguí así!"
                    // Tracing the bands: 50 fails the first test and matches this one for the
                    // medium message, while 49 falls through to the low message.
                    state.scoring >= 50 -> "Participación media. Votá para mejorar tu score."
                    else -> "Score bajo. Participá en las votaciones para recuperarlo."
                },
                color = TextoSecundario,
                fontSize = 12.sp,
            )
        }
    }
}
