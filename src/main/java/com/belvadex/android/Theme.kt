/*
 * Builds a fixed dark Material 3 color scheme from the package's named colors and applies it with
 * the default type scale through BelvaDexTheme.
 */
package com.belvadex.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only this dark scheme exists, so the theme ignores the system light or dark setting.
 */
private val ParoColorScheme = darkColorScheme(
    primary = naranjaHero,
    onPrimary = Color.Black,
    secondary = amarilloNeon,
    background = fondoOscuro,
    onBackground = textoPrimario,
    surface = superficieCard,
    onSurface = textoPrimario,
    error = errorRojo,
    outline = bordeCard
)

/**
 * Material 3's type scale as it comes.
 */
val paroTypography = Typography()

@Composable
fun BelvaDexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = ParoColorScheme,
        typography = paroTypography,
        content = content
    )
}
