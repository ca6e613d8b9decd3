/*
 * Adds the affiliate home screen's four bottom-bar entries to a navigation bar row. The first
 * entry marks the current screen. The next two open the union profile and the affiliate's own
 * profile through navController. The last logs out through authViewModel and returns to login.
 * Every entry shares one color set with a transparent indicator.
 */
package com.belvadex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/**
 * Being a RowScope extension, this can only be called inside a row-scoped content lambda, such as
 * a NavigationBar's.
 */
@Composable
internal fun RowScope.HomeAfiliadoNavigationBarItems(
    navController: NavHostController,
    authViewModel: AuthViewModel
) {
    // Selection is fixed here rather than read from the back stack, so this entry always shows as
    // selected and its click does nothing. Each Icon and Text also gets an explicit tint or color,
    // which takes precedence over the selected and unselected colors passed in colors.
    NavigationBarItem(
        selected = true,
        onClick = {},
        icon = { Icon(Icons.Default.CheckCircle, contentDescription = "Inicio", tint = naranjaHero) },
        label = { Text("Inicio", color = naranjaHero) },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = naranjaHero,
            selectedTextColor = naranjaHero,
            indicatorColor = androidx.compose.ui.graphics.Color.Transparent,
            unselectedIconColor = textoSecundario,
            unselectedTextColor = textoSecundario
        )
    )
    // Nothing here sets launchSingleTop, so each tap pushes another copy of the union profile onto
    // the back stack.
    NavigationBarItem(
        selected = false,
        onClick = { navController.navigate(Screen.PerfilSindicato.route) },
        icon = { Icon(Icons.Default.Business, contentDescription = "Perfil sindicato", tint = textoSecundario) },
        label = { Text("Perfil sindicato", color = textoSecundario) },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = naranjaHero,
            selectedTextColor = naranjaHero,
            indicatorColor = androidx.compose.ui.graphics.Color.Transparent,
            unselectedIconColor = textoSecundario,
            unselectedTextColor = textoSecundario
        )
    )
    // This entry follows the same plain navigate pattern as the previous one, with the same
    // repeated-tap behaviour, but targets the affiliate profile route.
    NavigationBarItem(
        selected = false,
        onClick = { navController.navigate(Screen.PerfilAfiliado.route) },
        icon = { Icon(Icons.Default.Person, contentDescription = "Mi perfil", tint = textoSecundario) },
        label = { Text("Mi perfil", color = textoSecundario) },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = naranjaHero,
            selectedTextColor = naranjaHero,
            indicatorColor = androidx.compose.ui.graphics.Color.Transparent,
            unselectedIconColor = textoSecundario,
            unselectedTextColor = textoSecundario
        )
    )
    // logout() is called before navigating, so the login screen is shown only after the view model
    // has been asked to end the session.
    NavigationBarItem(
        selected = false,
        onClick = {
            authViewModel.logout()
            // Clear the whole back stack so the user cannot return after logging out
            navController.navigate(Screen.Login.route) {
                popUpTo(0) { inclusive = true }
            }
        },
        icon = { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Salir", tint = textoSecundario) },
        label = { Text("Salir", color = textoSecundario) },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = naranjaHero,
            selectedTextColor = naranjaHero,
            indicatorColor = androidx.compose.ui.graphics.Color.Transparent,
            unselectedIconColor = textoSecundario,
            unselectedTextColor = textoSecundario
        )
    )
}
