/*
 * Runs an in-app update from one composable: it fetches the update manifest, compares it with the
 * running version, downloads the package while reporting progress, checks its SHA-256 and passes
 * the file to the system installer. One UpdateState value is the only shared state, and every step
 * writes it. Both the main button and the detail area below it are redrawn from that value.
 * Checking leads to Latest, Error or Found, Found leads to Downloading, and Downloading ends in
 * Downloaded or Error, from which installApk is called.
 */
package com.brarelor.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.brarelor.app.data.Updater
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wraps the file in a FileProvider content URI under the authority package name plus
 * ".fileprovider", which has to match a provider declared for the app. Any exception, such as a
 * file outside the provider's paths or no activity for the intent, is caught by runCatching, and
 * then nothing happens.
 */
fun installApk(ctx: Context, apk: File) {
    runCatching {
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK allows starting from a non-Activity context, and the read grant lets the
            // installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(i)
    }
}

/**
 * 检查更新按钮 + 进度。逻辑流: 检查 → 有新版 → 显示更新说明 → 下载(SHA 校验) → 安装
 */
@Composable
fun UpdateCheckButton(label: String = "检查更新") {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps the state across recompositions but not across configuration changes, so
    // rotating the screen resets it to Idle.
    var state by remember { mutableStateOf<UpdateState>(UpdateState.Idle) }

    // Downloads the found update and verifies its hash. Both the top button and the one under
    // the notes start it.
    val download = { m: Updater.Manifest ->
        scope.launch {
            // A total of -1 marks the size as unknown until the first progress callback, so the
            // bar shows 0 until then.
            state = UpdateState.Downloading(0, -1)
            val file = Updater.download(ctx, m.url, m.versionCode) { read, total ->
                state = UpdateState.Downloading(read, total)
            }
            // A null file means the download failed, and no hash is computed.
            if (file == null) {
                state = UpdateState.Error("下载失败")
                return@launch
            }
            val actual = Updater.sha256(file)
            // A blank manifest hash also counts as a failure, so only a matching non-empty digest
            // reaches Downloaded. Case is ignored, so upper- and lowercase hex both match.
            state = if (m.sha256.isNotBlank() && actual.equals(m.sha256, ignoreCase = true)) {
                UpdateState.Downloaded(file)
            } else {
                UpdateState.Error("SHA-256 校验失败")
            }
        }
    }

    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // The button is disabled while Checking or Downloading, so a second tap cannot start a
        // parallel check or download.
        Button(
            onClick = {
                // The label offers what a tap does: install, download, or check again.
                val s = state
                if (s is UpdateState.Downloaded) installApk(ctx, s.file)
                else if (s is UpdateState.Found) download(s.m)
                else scope.launch {
                    state = UpdateState.Checking
                    // The fetch runs on the IO dispatcher, and the state is written after
                    // returning to the scope's dispatcher.
                    val m = withContext(Dispatchers.IO) { Updater.fetchManifest() }
                    state = when {
                        m == null -> UpdateState.Error("无法连接更新服务器")
                        !m.isNewer() -> UpdateState.Latest
                        else -> UpdateState.Found(m)
                    }
                }
            },
            enabled = state !is UpdateState.Downloading && state != UpdateState.Checking,
        ) {
            Text(
                when (state) {
                    is UpdateState.Downloading -> "正在更新…"
                    UpdateState.Checking -> "检查中…"
                    is UpdateState.Downloaded -> "安装新版本"
                    is UpdateState.Found -> "发现新版本, 下载并安装"
                    else -> label
                }
            )
        }

        when (val s = state) {
            UpdateState.Latest -> Text("已是最新版本", modifier = Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.bodySmall)
            is UpdateState.Error -> Text(s.msg, modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
            is UpdateState.Found -> {
                val m = s.m
                Text(
                    "v${m.version} ${m.name}",
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.titleSmall,
                )
                // No more than six notes are listed, and any beyond that are not shown.
                if (m.notes.isNotEmpty()) {
                    m.notes.take(6).forEach {
                        Text(
                            "· $it",
                            modifier = Modifier.padding(start = 8.dp, top = 2.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Button(
                    onClick = { download(m) },
                    modifier = Modifier.padding(top = 4.dp),
                ) {
                    Text("下载并安装 (v${m.version})")
                }
            }
            is UpdateState.Downloading -> {
                // For 512000 bytes read of 1024000, frac is 0.5, pct is 50 and the text shows 500
                // KB. A total of 0 or -1 keeps the bar at 0% while the KB count grows. coerceIn
                // stops a read count above the total from overfilling the bar.
                val frac = if (s.total > 0) (s.read.toFloat() / s.total).coerceIn(0f, 1f) else 0f
                val pct = (frac * 100).toInt()
                LinearProgressIndicator(
                    progress = frac,
                    modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
                )
                Text(
                    "$pct% · 已下载 ${s.read / 1024} KB",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            is UpdateState.Downloaded -> {
                Text(
                    "下载完成, 校验通过",
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Offers a second way to install, doing the same as tapping the main button in
                // this state.
                TextButton(onClick = { installApk(ctx, s.file) }) { Text("立即安装") }
            }
            else -> {}
        }
    }
}
