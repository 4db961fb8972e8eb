package com.brarelor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarelor.app.data.Syntax
import com.brarelor.app.ui.theme.EditorPalette

// Draws the editor text either as a wrapping lazy list of lines or as one
// highlighted block that scrolls both ways.
object EditorScreenKt {
    @Composable
    private fun TextContent(
        name: String,
        lines: List<String>,
        listState: LazyListState,
        query: String,
        matchLine: Int?,
        palette: EditorPalette,
        wrap: Boolean,
        lineNums: Boolean,
        fontSize: TextUnit,
    ) {
        // Recomputed only when the name changes. Stays null if no language matches the file name,
        // so text is drawn without a language.
        val lang = remember(name) { Syntax.langForFilename(name)?.let { Syntax.byId(it) } }

        Box(
            Modifier
                .fillMaxSize()
                .background(palette.background),
            contentAlignment = Alignment.TopStart,
        ) {
            if (wrap) {
                // Only visible rows are composed, so each line is highlighted when it scrolls into
                // view.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                ) {
                    itemsIndexed(lines) { i, t ->
                        // Each line is highlighted on its own, with query hits marked.
                        val line = remember(t, lang, query) {
                            val base = buildFull(listOf(t), lang, palette)
                            // An empty query must skip the search: indexOf("") returns 0 at every
                            // step, so the loop would never end.
                            if (query.isEmpty()) base else buildAnnotatedString {
                                append(base)
                                // Hit offsets are positions in t, and they are applied as spans on
                                // base.
                                var at = t.indexOf(query, ignoreCase = true)
                                while (at >= 0) {
                                    addStyle(
                                        SpanStyle(background = palette.foreground.copy(alpha = 0.25f)),
                                        at, at + query.length,
                                    )
                                    // The search resumes after the end of the last hit, so hits
                                    // never overlap. For example, "aa" in "aaa" marks only 0..2.
                                    at = t.indexOf(query, at + query.length, ignoreCase = true)
                                }
                            }
                        }
                        // A null matchLine never equals an index, so no row is tinted.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(
                                    if (i == matchLine) palette.foreground.copy(alpha = 0.12f) else Color.Transparent
                                ),
                        ) {
                            if (lineNums) {
                                // Line numbers are 1-based, while i is 0-based.
                                Text(
                                    "${i + 1}", color = palette.foreground.copy(alpha = 0.5f),
                                    fontSize = fontSize, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                                    lineHeight = (fontSize.value * 1.4).sp,
                                    modifier = Modifier.padding(end = 8.dp),
                                )
                            }
                            // Line height is 1.4 times the font size (14sp gives 19.6sp). Every
                            // Text uses the same factor, so numbers stay level with their lines.
                            Text(
                                line, color = palette.foreground,
                                fontSize = fontSize, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                                lineHeight = (fontSize.value * 1.4).sp,
                            )
                        }
                    }
                }
            } else {
                val v = androidx.compose.foundation.rememberScrollState()
                val h = androidx.compose.foundation.rememberScrollState()
                // The whole file is one annotated string, rebuilt only when lines changes.
                val full = remember(lines) { buildFull(lines, lang, palette) }
                Box(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(v)
                        .horizontalScroll(h),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        full, color = palette.foreground,
                        fontSize = fontSize, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                        lineHeight = (fontSize.value * 1.4).sp,
                    )
                }
            }
        }
    }

}
