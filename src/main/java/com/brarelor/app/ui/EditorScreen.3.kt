package com.brarelor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarelor.app.ui.theme.EditorPalette

@Composable
private fun EditContent(s: EditorSession, palette: EditorPalette) {
    Column(Modifier.fillMaxSize().background(palette.background)) {
        TextField(
            value = s.text,
            onValueChange = { s.text = it; s.dirty = true },
            modifier = Modifier.fillMaxSize(),
            textStyle = TextStyle(color = palette.foreground, fontSize = 14.sp, fontFamily = FontFamily.Monospace),
        )
    }
}

@Composable
private fun ImageContent(s: EditorSession) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        if (s.image != null) {
            // Height is clamped to 1 so a zero height can't cause a division by zero.
            val ratio = s.imageW.toFloat() / s.imageH.coerceAtLeast(1).toFloat()
            Image(
                bitmap = requireNotNull(s.image),
                contentDescription = s.name,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(12.dp)
                    .aspectRatio(ratio),
                contentScale = ContentScale.Fit,
            )
        }
        Text("${s.imageW} × ${s.imageH} px · ${s.size} 字节", style = MaterialTheme.typography.labelMedium)
        TextButton(onClick = { s.hexMode = true }) { Text("十六进制查看") }
    }
}

@Composable
private fun HexContent(s: EditorSession, palette: EditorPalette) {
    val data = s.bytes
    // 16 bytes per row
    val rows = (data.size + 15) / 16
    LazyColumn(Modifier.fillMaxSize().background(palette.background).padding(6.dp)) {
        if (data.isEmpty()) item { Text("（空文件）", color = palette.gutter) }
        itemsIndexed((0 until rows).toList()) { _, row ->
            val offset = row * 16
            val ascii = StringBuilder()
            val hex = StringBuilder()
            for (i in 0 until 16) {
                val idx = offset + i
                if (idx < data.size) {
                    // Mask the signed byte to 0..255 so that, for example, byte -1 prints as "FF"
                    // rather than "FFFFFFFF".
                    val v = data[idx].toInt() and 0xFF
                    hex.append("%02X ".format(v))
                    // Only printable ASCII (space through '~') is shown as is. Control and high
                    // bytes become '.'.
                    ascii.append(if (v in 0x20..0x7E) v.toChar() else '.')
                } else { hex.append("   "); ascii.append(' ') }
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), verticalAlignment = Alignment.CenterVertically) {
                // The row's start offset as 8 hex digits: row 2 shows 00000020.
                Text("%08X".format(offset), color = palette.gutter, fontSize = 11.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.width(78.dp))
                Text(hex.toString(), color = palette.foreground, fontSize = 11.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.width(390.dp).horizontalScroll(rememberScrollState()))
                Spacer(Modifier.width(12.dp))
                Text(ascii.toString(), color = palette.gutter, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
            }
        }
    }
}
