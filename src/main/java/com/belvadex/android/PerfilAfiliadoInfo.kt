/*
 * Renders a padded, top-aligned column with a bold heading followed by three InfoRow entries for
 * nombre, apellido and email, taken straight from the given state.
 */
package com.belvadex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Accepts only the Success variant, so callers must have already resolved the state before
 * composing this.
 */
@Composable
fun PerfilAfiliadoInfo(state: PerfilAfiliadoUiState.Success) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Información personal",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            color = textoPrimario,
            modifier = Modifier.padding(bottom = 16.dp)
        )
        InfoRow("Nombre", state.nombre)
        // Dividers go only between rows, so three rows get two dividers, each with 10.dp above and
        // below.
        Divider(
            modifier = Modifier.padding(vertical = 10.dp),
            color = bordeCard
        )
        InfoRow("Apellido", state.apellido)
        Divider(
            modifier = Modifier.padding(vertical = 10.dp),
            color = bordeCard
        )
        InfoRow("Email", state.email)
    }
}
