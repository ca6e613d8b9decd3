/*
 * Renders an affiliate's scoring as a full-width rounded card inside a lazy list item, tinted by
 * score band. The outer composable picks the color and builds the card. The inner one reuses the
 * profile's scoring content by wrapping the affiliate's fields in a success state.
 */
package com.belvadex.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Card con el scoring del afiliado, coloreado según su valor
@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.AfiliadoScoringCard(
    afiliado: AfiliadoData,
) {
                // Bands are checked from highest down, so 80 and up is green, 50 to 79 is yellow
                // and anything lower is red; for example, a scoring of 65 fails the first test and
                // lands on amarilloNeon.
                val color = when {
                    afiliado.scoring >= 80 -> exitoVerde
                    afiliado.scoring >= 50 -> amarilloNeon
                    else -> errorRojo
                }

                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 16.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = superficieCard),
                    content = { AfiliadoScoringCardContent(afiliado, color) },
                )
}

// Contenido de la tarjeta: el mismo que muestra el perfil del afiliado
@Composable
internal fun ColumnScope.AfiliadoScoringCardContent(afiliado: AfiliadoData, color: Color) {
    PerfilAfiliadoScoringContent(
        PerfilAfiliadoUiState.Success(afiliado.nombre, afiliado.apellido, afiliado.email, "", "", afiliado.scoring, afiliado.estado),
        color
    )(this)
}
