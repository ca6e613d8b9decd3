/*
 * Provides a top-bar back button that pops the held navigation controller's back stack when
 * tapped.
 */
package com.belvadex.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/**
 * Holds the controller whose back stack the top-bar button pops.
 */
internal class PerfilAfiliadoBotonVolver(
    private val navController: NavHostController,
) {
    // Back button in the top bar: returns to the previous destination
    @Composable
    operator fun invoke() {
        // If there is no entry to pop, popBackStack returns false and the click has no effect.
        IconButton(
            onClick = { navController.popBackStack() },
        ) {
            // The AutoMirrored arrow flips in right-to-left layouts, so it points toward the start
            // edge either way.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
            )
        }
    }
}
