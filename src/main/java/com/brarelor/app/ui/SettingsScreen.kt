package com.brarelor.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brarelor.app.data.AppSettings

/** 一页的外框：主题背景、顶栏（返回 + 标题），内容可纵向滚动。 */
@Composable
fun ScreenFrame(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column {
            Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                Text(title, style = MaterialTheme.typography.titleMedium)
            }
            Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) { content() }
        }
    }
}

@Composable
private fun SettingRow(label: String, content: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        content()
    }
}

/** 数值设置：- 值 +，限定在 range 内。 */
@Composable
private fun Stepper(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
    SettingRow(label) {
        TextButton(onClick = { onChange((value - 1).coerceIn(range)) }) { Text("−") }
        Text("$value")
        TextButton(onClick = { onChange((value + 1).coerceIn(range)) }) { Text("+") }
    }
}

@Composable
fun SettingsScreen(
    onHome: () -> Unit,
    onHelp: () -> Unit,
    onAbout: () -> Unit,
    onCrashLog: () -> Unit,
    onThemeChanged: () -> Unit,
) {
    val ctx = LocalContext.current
    var theme by remember { mutableStateOf(AppSettings.theme(ctx)) }
    var font by remember { mutableStateOf(AppSettings.fontSize(ctx).toInt()) }
    var tab by remember { mutableStateOf(AppSettings.tabSize(ctx)) }
    var wrap by remember { mutableStateOf(AppSettings.wrap(ctx)) }
    var lineNums by remember { mutableStateOf(AppSettings.lineNums(ctx)) }

    ScreenFrame("设置", onHome) {
        SettingRow("主题") {
            listOf("system" to "跟随系统", "light" to "浅色", "dark" to "深色").forEach { (v, label) ->
                FilterChip(
                    selected = theme == v,
                    onClick = { theme = v; AppSettings.setTheme(ctx, v); onThemeChanged() },
                    label = { Text(label) },
                    modifier = Modifier.padding(start = 4.dp),
                )
            }
        }
        Stepper("字号 (sp)", font, 8..32) { font = it; AppSettings.setFontSize(ctx, it.toFloat()) }
        Stepper("Tab 宽度", tab, 1..16) { tab = it; AppSettings.setTabSize(ctx, it) }
        SettingRow("自动换行") { Switch(wrap, { wrap = it; AppSettings.setWrap(ctx, it) }) }
        SettingRow("显示行号") { Switch(lineNums, { lineNums = it; AppSettings.setLineNums(ctx, it) }) }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        TextButton(onClick = onHelp) { Text("帮助") }
        TextButton(onClick = onAbout) { Text("关于") }
        TextButton(onClick = onCrashLog) { Text("崩溃日志") }
        Spacer(Modifier.height(16.dp))
    }
}
