/*
 * Wraps content in a Material theme built from the shared light palette.
 */
package com.meltavex.app_ui_base.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable

/**
 * Background and surface share one color, as do primary and its variant.
 */
private val colors = lightColors(
    primary = mainColor,
    primaryVariant = mainColor,
    secondary = secondColor,
    background = backgroundColor,
    surface = backgroundColor,
    error = RED500,
    onBackground = mainTextColor,
    onSurface = mainTextColor
)

@Composable
fun MainTheme(content: @Composable () -> Unit) {
    MaterialTheme(colors = colors, content = content)
}
