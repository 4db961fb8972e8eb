package com.brarelor.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brarelor.app.R
import com.brarelor.app.data.CHANGELOG
import com.brarelor.app.data.changelogFor

/** 关于：应用名、已安装版本、检查更新与更新日志（新的在前）。 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val version = remember {
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "?"
    }
    ScreenFrame("关于", onBack) {
        Text(ctx.getString(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        Text("版本 $version" + (changelogFor(version)?.let { " · ${it.title}" } ?: ""))
        UpdateCheckButton()
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Text("更新日志", style = MaterialTheme.typography.titleMedium)
        CHANGELOG.asReversed().forEach { c ->
            Text("v${c.version} · ${c.date} · ${c.title}", style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 10.dp))
            c.notes.forEach { Text("· $it", style = MaterialTheme.typography.bodySmall) }
        }
    }
}
