package com.brarelor.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarelor.app.data.CrashLog

/** 最近一条崩溃日志：查看、复制、分享。 */
@Composable
fun CrashLogScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val text = remember { CrashLog.latestText(ctx) }
    ScreenFrame("崩溃日志", onBack) {
        if (text == null) {
            Text("暂无崩溃日志", Modifier.padding(vertical = 12.dp))
            return@ScreenFrame
        }
        Row {
            Button(onClick = {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("BrareLor crash", text))
                Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show()
            }) { Text("复制") }
            Button(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                ctx.startActivity(Intent.createChooser(send, "分享崩溃日志"))
            }, Modifier.padding(start = 8.dp)) { Text("分享") }
        }
        Text(text, fontFamily = FontFamily.Monospace, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
    }
}
