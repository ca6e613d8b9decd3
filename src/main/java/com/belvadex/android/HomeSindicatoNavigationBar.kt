/*
 * Emits five bottom-bar items into the caller's row: a home item that is always marked selected,
 * three items that each navigate to a Screen route, and a sign-out item. All items share the
 * NavHostController and one repeated color set, with naranjaHero when selected, textoSecundario
 * otherwise and a transparent indicator. Only the sign-out item uses authViewModel, and it calls
 * it before leaving for the login route.
 */
package com.belvadex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController

/**
 * Declared on RowScope, so it can only be called inside a row, such as a NavigationBar content
 * lambda, which NavigationBarItem requires.
 */
@Composable
internal fun RowScope.HomeSindicatoNavigationBar(navController: NavHostController, authViewModel: AuthViewModel) {
    // Selection is fixed rather than read from the current route, so Inicio always stays
    // highlighted and tapping it does nothing.
    NavigationBarItem(
        selected = true,
        onClick = { },
        icon = { Icon(Icons.Default.Home, contentDescription = "Inicio") },
        label = { Text("Inicio") },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = naranjaHero,
            selectedTextColor = naranjaHero,
            indicatorColor = Color.Transparent,
            unselectedIconColor = textoSecundario,
            unselectedTextColor = textoSecundario
        )
    )
    // Navigates without launch options, so the new screen is pushed above this one and Back
    // returns here.
    NavigationBarItem(
        selected = false,
        onClick = { navController.navigate(Screen.CrearVotacion.route) },
        icon = { Icon(Icons.Default.Add, contentDescription = "Crear votación") },
        label = { Text("Crear votación") },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = naranjaHero,
            selectedTextColor = naranjaHero,
            indicatorColor = Color.Transparent,
            unselectedIconColor = textoSecundario,
            unselectedTextColor = textoSecundario
        )
    )
    NavigationBarItem(
        selected = false,
        onClick = { navController.navigate(Screen.Afiliados.route) },
        icon = { Icon(Icons.Default.Groups, contentDescription = "Afiliados") },
        label = { Text("Afiliados") },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = naranjaHero,
            selectedTextColor = naranjaHero,
            indicatorColor = Color.Transparent,
            unselectedIconColor = textoSecundario,
            unselectedTextColor = textoSecundario
        )
    )
    // Every item repeats the same colors block, so a change to the bar's look must be made in all
    // five.
    NavigationBarItem(
        selected = false,
        onClick = { navController.navigate(Screen.PerfilSindicatoEdit.route) },
        icon = { Icon(Icons.Default.Edit, contentDescription = "Editar perfil") },
        label = { Text("Editar perfil") },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = naranjaHero,
            selectedTextColor = naranjaHero,
            indicatorColor = Color.Transparent,
            unselectedIconColor = textoSecundario,
            unselectedTextColor = textoSecundario
        )
    )
    // logout() runs first, so the session call is issued before the Login route is requested.
    NavigationBarItem(
        selected = false,
        onClick = {
            authViewModel.logout()
            // Clear the whole back stack so the user cannot return after logging out
            navController.navigate(Screen.Login.route) {
                // inclusive = true makes the pop also drop the destination matched by popUpTo, not
                // only the entries above it.
                popUpTo(0) { inclusive = true }
            }
        },
        icon = { Icon(Icons.Default.Logout, contentDescription = "Salir") },
        label = { Text("Cerrar sesión") },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = naranjaHero,
            selectedTextColor = naranjaHero,
            indicatorColor = Color.Transparent,
            unselectedIconColor = textoSecundario,
            unselectedTextColor = textoSecundario
        )
    )
}
