/*
 * Defines dark and light color sets for both Material components and the code editor, and AppTheme
 * picks one of each from a single dark flag. It provides that flag and the matching editor palette
 * as composition locals, then wraps content in MaterialTheme. Editor colors and Material colors
 * therefore switch together.
 */
package com.brarelor.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// True while the dark theme is active.
val LocalDark = staticCompositionLocalOf { false }

/** Active editor palette, switched together with the app theme by [AppTheme]. */
val LocalEditorPalette = staticCompositionLocalOf { DarkEditor }

/** Dark editor palette. */
val DarkEditor = EditorPalette(
    background = Color(0xFF1E1E1E),
    foreground = Color(0xFFD4D4D4),
    lineNumber = Color(0xFF6E7681),
    gutterBg = Color(0xFF1E1E1E),
    currentLine = Color(0xFF2A2D2E),
    caret = Color(0xFFAEAFAD),
    keyword = Color(0xFF61AFFF),
    type = Color(0xFF4EC9B0),
    string = Color(0xFFCC8A6B),
    comment = Color(0xFF6A9955),
    number = Color(0xFFD19A66),
    function = Color(0xFFDCDCAA),
    annotation = Color(0xFFC586C0),
    preproc = Color(0xFF9CDCFE),
)

/** Light editor palette. */
val LightEditor = EditorPalette(
    background = Color(0xFFFFFFFF),
    foreground = Color(0xFF1F1F1F),
    lineNumber = Color(0xFF6E6E6E),
    gutterBg = Color(0xFFF3F3F3),
    currentLine = Color(0xFFF0F0F0),
    caret = Color(0xFF000000),
    keyword = Color(0xFF0000FF),
    type = Color(0xFF267F99),
    string = Color(0xFFA31515),
    comment = Color(0xFF008000),
    number = Color(0xFF098658),
    function = Color(0xFF795E26),
    annotation = Color(0xFFAF00DB),
    preproc = Color(0xFF795E26),
)

/**
 * Material scheme for dark mode; only the listed roles are set, and the rest keep darkColorScheme
 * defaults. Surface 1E1E1E equals DarkEditor's background, and surfaceVariant 2A2D2E equals its
 * currentLine.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF4FC3F7),
    onPrimary = Color(0xFF00263A),
    secondary = Color(0xFF4FC3F7),
    background = Color(0xFF181818),
    onBackground = Color(0xFFD4D4D4),
    surface = Color(0xFF1E1E1E),
    onSurface = Color(0xFFD4D4D4),
    surfaceVariant = Color(0xFF2A2D2E),
)

/**
 * Light counterpart: surface FAFAFA differs from LightEditor's white background, and
 * surfaceVariant E8E8E8 differs from its currentLine F0F0F0.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1565C0),
    onPrimary = Color.White,
    secondary = Color(0xFF1565C0),
    background = Color(0xFFF5F5F5),
    onBackground = Color(0xFF1F1F1F),
    surface = Color(0xFFFAFAFA),
    onSurface = Color(0xFF1F1F1F),
    surfaceVariant = Color(0xFFE8E8E8),
)

/**
 * The caller decides the mode; for example, dark = false provides LightEditor and LightColors.
 */
@Composable
fun AppTheme(dark: Boolean, content: @Composable () -> Unit) {
    // These are static locals, so a change of dark recomposes the whole content below, not just
    // the readers; their defaults apply only outside AppTheme.
    CompositionLocalProvider(
        LocalDark provides dark,
        LocalEditorPalette provides if (dark) DarkEditor else LightEditor,
    ) {
        // Sits inside the provider, so content sees both the locals and the chosen scheme.
        MaterialTheme(
            colorScheme = if (dark) DarkColors else LightColors,
            content = content,
        )
    }
}
