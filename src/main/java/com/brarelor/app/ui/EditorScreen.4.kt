package com.brarelor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarelor.app.data.Encodings
import com.brarelor.app.data.FileLoader

/**
 * Stateless: the caller owns the query and handles stepping between matches and closing.
 */
@Composable
private fun SearchBar(
    query: String,
    onQuery: (String) -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the field whatever width the three buttons leave.
        OutlinedTextField(
            value = query,
            onValueChange = onQuery,
            singleLine = true,
            placeholder = { Text("查找") },
            textStyle = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f)
        )
        TextButton(onClick = onPrev) { Text("上") }
        TextButton(onClick = onNext) { Text("下") }
        TextButton(onClick = onClose) { Text("关") }
    }
}

@Composable
private fun InfoLine(
    s: EditorSession,
    lineCount: Int,
    matchCount: Int,
    truncated: Boolean
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // As a value this when has no else branch, so a new FileLoader.Kind will not compile until
        // it gets a label here.
        val kind = when (s.kind) {
            FileLoader.Kind.TEXT -> "文本"
            FileLoader.Kind.IMAGE -> "图片"
            FileLoader.Kind.BIN -> "二进制"
        }
        Text(
            "$kind · ${s.size} B · ${Encodings.labelOf(s.encoding)}",
            style = MaterialTheme.typography.labelSmall
        )
        if (truncated) Text(" · 已截断", style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary)
        // The match segment appears only for a positive count; zero matches hides it.
        if (matchCount > 0) Text(" · $matchCount 处匹配",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary)
        // Taking all spare width pushes the line count to the right edge.
        Spacer(Modifier.weight(1f))
        // A count of zero or less shows an empty string, so the text stays in the row but displays
        // nothing.
        Text(if (lineCount > 0) "共 $lineCount 行" else "",
            style = MaterialTheme.typography.labelSmall)
    }
}
