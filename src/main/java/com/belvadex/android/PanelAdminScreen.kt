/*
 * Fills the whole screen with the `fondoOscuro` background and centers a single "Panel Admin"
 * label in `textoPrimario`; `navController` is accepted but never read.
 */
package com.belvadex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

// ══════════════════════════════════════════════════════
// PANEL ADMIN
// ══════════════════════════════════════════════════════
@Composable
fun PanelAdminScreen(navController: NavHostController) {
    Box(
        modifier = Modifier.fillMaxSize().background(fondoOscuro),
        contentAlignment = Alignment.Center
    ) {
        Text("Panel Admin", color = textoPrimario)
    }
}
