/*
 * Root composable that picks the current screen and applies the dark or light theme. Navigation is
 * a local Screen value that each screen's callbacks replace, and one EditorViewModel is shared by
 * Home and Editor. Settings reports theme changes through a counter so the dark setting is read
 * again from AppSettings.
 */
package com.brarelor.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brarelor.app.data.AppSettings
import com.brarelor.app.ui.AboutScreen
import com.brarelor.app.ui.CrashLogScreen
import com.brarelor.app.ui.EditorScreen
import com.brarelor.app.ui.EditorViewModel
import com.brarelor.app.ui.HelpScreen
import com.brarelor.app.ui.HomeScreen
import com.brarelor.app.ui.SettingsScreen
import com.brarelor.app.ui.theme.AppTheme

@Composable
fun BrareLorRoot() {
    val ctx = LocalContext.current
    // Returns the same instance across recompositions, so editor state survives moving between
    // Home and Editor.
    val vm: EditorViewModel = viewModel()
    // Held with remember, not rememberSaveable, so it starts again at Home when the activity is
    // recreated.
    var screen by remember { mutableStateOf<Screen>(Screen.Home) }
    // Only changes to this counter matter; the number itself is never read.
    var themeKey by remember { mutableStateOf(0) }

    val sysDark = isSystemInDarkTheme()
    // Reading themeKey here recomposes with the new theme as soon as Settings changes it.
    val dark = remember(themeKey, sysDark) { AppSettings.isDark(ctx, sysDark) }

    AppTheme(dark = dark) {
        // Off Home, system back always returns to Home, even from Help, About or CrashLog, whose
        // own callbacks return to Settings.
        BackHandler(enabled = screen != Screen.Home) { screen = Screen.Home }
        when (screen) {
            is Screen.Home -> HomeScreen(
                vm,
                onEditor = { screen = Screen.Editor },
                onSettings = { screen = Screen.Settings },
                onHelp = { screen = Screen.Help },
                onAbout = { screen = Screen.About }
            )
            is Screen.Editor -> EditorScreen(vm, onBack = { screen = Screen.Home })
            is Screen.Settings -> SettingsScreen(
                onHome = { screen = Screen.Home },
                onHelp = { screen = Screen.Help },
                onAbout = { screen = Screen.About },
                onCrashLog = { screen = Screen.CrashLog },
                onThemeChanged = { themeKey++ }
            )
            is Screen.Help -> HelpScreen { screen = Screen.Settings }
            is Screen.About -> AboutScreen { screen = Screen.Settings }
            is Screen.CrashLog -> CrashLogScreen { screen = Screen.Settings }
        }
    }
}
