package com.brarelor.app.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import com.brarelor.app.data.Syntax
import com.brarelor.app.ui.theme.EditorPalette
import java.util.Locale

@Composable
private fun GotoDialog(totalLines: Int, onGo: (Int) -> Unit, onClose: () -> Unit) {
    var txt by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = { txt.toIntOrNull()?.let { onGo(it) } }) { Text("Go") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Close") } },
        title = { Text("Go to line") },
        text = {
            OutlinedTextField(
                value = txt,
                onValueChange = { txt = it },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                supportingText = { Text("1 - $totalLines") },
                singleLine = true,
            )
        },
    )
}

/** Syntax + match highlighting for a single line. */
private fun buildAnnotated(line: String, lang: Syntax.Lang?, p: EditorPalette, query: String, isMatchLine: Boolean): AnnotatedString {
    val b = AnnotatedString.Builder()
    val base = SpanStyle(color = p.foreground)
    // With no language, the whole line takes the foreground colour.
    val spans = lang?.let { Syntax.highlight(line, it) } ?: emptyList()
    if (spans.isEmpty()) {
        b.withStyle(base) { append(line) }
    } else {
        var idx = 0
        // Spans must be sorted, non-overlapping and within the line, or text is repeated or
        // substring throws.
        for (sp in spans) {
            // Plain text between the previous token and this one
            if (sp.start > idx) {
                b.withStyle(base) { append(line.substring(idx, sp.start)) }
            }
            b.withStyle(SpanStyle(color = p.tokenColor(sp.tok))) { append(line.substring(sp.start, sp.end)) }
            idx = sp.end
        }
        if (idx < line.length) {
            b.withStyle(base) { append(line.substring(idx)) }
        }
    }
    if (query.isNotEmpty()) {
        // Case-insensitive background highlight of every occurrence of the query
        val res = AnnotatedString.Builder(b.toAnnotatedString())
        val low = line.lowercase(Locale.ROOT)
        val q = query.lowercase(Locale.ROOT)
        var s = 0
        while (true) {
            val pos = low.indexOf(q, s)
            // The function returns from inside the loop once no further occurrence is found.
            if (pos < 0) return res.toAnnotatedString()
            res.addStyle(SpanStyle(background = Color(0x66FFEB3B)), pos, pos + q.length)
            // Resuming after the match keeps matches from overlapping; the non-empty query
            // guarantees progress.
            s = pos + q.length
        }
    }
    return b.toAnnotatedString()
}

private fun buildFull(lines: List<String>, lang: Syntax.Lang?, p: EditorPalette): AnnotatedString {
    val b = AnnotatedString.Builder()
    for (ln in lines) {
        b.append(buildAnnotated(ln, lang, p, "", false))
        // Every line, including the last, gets a newline, so ["a", "b"] becomes "a\nb\n".
        b.append("\n")
    }
    return b.toAnnotatedString()
}
