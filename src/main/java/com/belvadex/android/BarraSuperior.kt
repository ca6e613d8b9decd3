/*
 * Supplies the top app bar shared by the secondary screens. Callers pass their NavHostController
 * and any trailing icon buttons through acciones, which defaults to an empty lambda so screens
 * without actions can omit it. The bar holds no state of its own.
 */
package com.belvadex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

// Barra superior de las pantallas secundarias: título y flecha para volver
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarraSuperior(titulo: String, navController: NavHostController, acciones: @Composable RowScope.() -> Unit = {}) {
    // The back arrow calls popBackStack, which returns false when there is no earlier destination.
    // The AutoMirrored icon flips itself in right-to-left layouts.
    TopAppBar(
        title = { Text(titulo, color = textoPrimario, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = textoPrimario)
            }
        },
        actions = acciones,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = fondoOscuro)
    )
}
