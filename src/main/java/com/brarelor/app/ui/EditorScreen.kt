/*
 * Draws the file editor screen for the view model's active session. The screen has a top bar, a
 * tab strip and an encoding bar, an optional search bar, one content pane and a status line.
 * EditorScreen reads settings from AppSettings and splits the session text into lines off the main
 * thread with produceState. It finds the lines that contain the query and passes the lines, the
 * selected match and a shared LazyListState to TextContent; search and go-to-line both scroll that
 * list state. Edits and toggles write directly into session fields such as text, dirty, editing
 * and hexMode, which the composables read back. A toast appears when toast is set and toastKey is
 * bumped, which restarts the effect that clears it.
 */
package com.brarelor.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarelor.app.data.AppSettings
import com.brarelor.app.data.Encodings
import com.brarelor.app.data.FileLoader
import com.brarelor.app.data.Syntax
import com.brarelor.app.ui.theme.EditorPalette
import com.brarelor.app.ui.theme.LocalEditorPalette
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the whole editor UI for vm's active session, and onBack runs when the back arrow is
 * pressed. The menu, search, go-to and toast state is held in remember, so it starts fresh each
 * time this composable enters composition.
 */
@Composable
fun EditorScreen(vm: EditorViewModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val palette = LocalEditorPalette.current
    var menuOpen by remember { mutableStateOf(false) }
    var searchOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // An unbounded counter: previous and next only decrement or increment it, and it is wrapped
    // into range further down, after the matches are known.
    var matchIndex by remember { mutableStateOf(0) }
    var gotoOpen by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<String?>(null) }
    // Bumped on every message, so the same text shown twice in a row still restarts the timer.
    var toastKey by remember { mutableStateOf(0) }

    // Keyed on toastKey rather than on toast, so each new message cancels the running delay and
    // gets its own full 1600 ms before it is cleared.
    LaunchedEffect(toastKey) {
        if (toast != null) {
            delay(1600)
            toast = null
        }
    }

    // When this is null, the top bar shows only the back button and a title, and the body shows a
    // hint instead of file content.
    val s = vm.active
    val listState = rememberLazyListState()
    val wrap = AppSettings.wrap(ctx)
    val lineNums = AppSettings.lineNums(ctx)
    val fontSp = AppSettings.fontSize(ctx).sp
    // Holds tabSize spaces, for example four spaces for a size of 4, and replaces each tab
    // character when lines are split.
    val tab = " ".repeat(AppSettings.tabSize(ctx))

    // On a Surface, like Home and ScreenFrame, so the top bar and tabs take the theme's colours.
    Surface(Modifier.fillMaxSize()) { Column(Modifier.fillMaxSize()) {
        // 顶栏
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
            }
            Text(
                s?.name ?: "AI 编辑器",
                modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
            if (s != null) {
                // 编辑按钮（文本模式）：切换编辑/查看
                if (s.isText && !s.hexMode) {
                    // The edit toggle is only offered for text that is not in hex mode, because
                    // hex mode wins in the content choice below.
                    IconButton(onClick = { s.editing = !s.editing }) {
                        Icon(
                            Icons.Default.Edit, "编辑",
                            tint = if (s.editing) MaterialTheme.colorScheme.primary else LocalContentColor.current,
                        )
                    }
                    // Save stays visible while editing, and also afterwards if unsaved changes
                    // remain, so leaving edit mode does not hide it.
                    if (s.editing || s.dirty) {
                        IconButton(onClick = {
                            vm.save(ctx, s) { ok ->
                                toast = if (ok) "已保存" else "保存失败"
                                // The result callback sets the message and bumps the key, which
                                // starts the toast timer above.
                                toastKey++
                            }
                        }) {
                            Icon(Icons.Default.Save, "保存")
                        }
                    }
                }
                IconButton(onClick = { searchOpen = !searchOpen }) {
                    Icon(Icons.Default.Search, "搜索")
                }
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Default.MoreVert, "更多")
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(text = { Text("跳转到行") }, onClick = { gotoOpen = true; menuOpen = false })
                        // Flips hex mode on or off; because hex mode is checked first when
                        // choosing the content pane, this overrides both the image view and the
                        // editor.
                        DropdownMenuItem(text = { Text("十六进制查看") }, onClick = { s.hexMode = !s.hexMode; menuOpen = false })
                        DropdownMenuItem(text = { Text("关闭全部") }, onClick = { vm.closeAll(); menuOpen = false })
                    }
                }
            }
        }

        // The tab strip is drawn even when no session is active.
        TabBar(vm)

        if (s != null) {
            // 信息栏：编码 + 修改状态
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chip passes the chosen encoding name to the view model, which decides how
                // the file is decoded again.
                EncodingChip(s) { enc -> vm.chooseEncoding(s, enc) }
                Spacer(Modifier.weight(1f))
                // While there are unsaved changes, this label shows a modified marker in the
                // primary colour in place of the encoding name.
                val infoLabel = when {
                    s.dirty -> "已修改"
                    else -> Encodings.labelOf(s.encoding)
                }
                Text(
                    infoLabel,
                    color = if (s.dirty) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            if (searchOpen) {
                SearchBar(
                    query,
                    { query = it; matchIndex = 0 },
                    { matchIndex-- },
                    { matchIndex++ },
                    { searchOpen = false },
                )
            }

            // 在后台线程按文本拆分行
            val splitState = produceState(Encodings.Lines(emptyList(), false), s.text, tab) {
                // Splitting runs off the main thread and restarts whenever s.text or tab changes; until
                // it first finishes, lines is the empty initial list.
                value = withContext(Dispatchers.Default) { splitLines(s, tab) }
            }
            // Stays an empty list until the first background split finishes, so the counts and the
            // text view start empty.
            val lines = splitState.value.items
            // Indexes of the lines that contain the query, ignoring case, recomputed only when
            // lines or query change; a blank query such as two spaces yields no matches.
            val matches = remember(lines, query) {
                if (query.isBlank()) emptyList() else
                    lines.indices.filter { lines[it].contains(query, ignoreCase = true) }
            }
            // mod keeps the index between 0 and size−1 even for negative counters: with 3 matches,
            // 5 selects 2 and −1 also selects 2.
            val clampedMatchIndex = if (matches.isEmpty()) 0
                else matchIndex.mod(matches.size)
            val currentMatchLine = matches.getOrNull(clampedMatchIndex)
            // Scrolls to the selected match's line each time it changes; with no matches the key
            // is null and nothing scrolls.
            LaunchedEffect(currentMatchLine) { currentMatchLine?.let { listState.scrollToItem(it) } }
            // Above 3000 lines the per-line lazy list is used whatever the wrap setting, so 3001
            // lines with wrap off still go through LazyColumn instead of one large string.
            val effectiveWrap = wrap || lines.size > WRAP_FORCE_CUT

            // Order sets priority: hex mode wins over an image, and an image over editing.
            when {
                // The first true branch wins, and a non-null error also routes to ImageContent
                // even when no image is set.
                s.hexMode -> HexContent(s, palette)
                s.image != null || s.error != null -> ImageContent(s)
                s.editing && s.isText -> EditContent(s, palette)
                else -> TextContent(s.name, lines, listState, query, currentMatchLine, palette, effectiveWrap, lineNums, fontSp)
            }

            // The status line reports truncation if either the loaded session or the line split
            // reports it.
            InfoLine(s, lines.size, matches.size, s.truncated || splitState.value.truncated)
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("返回主页选择文件开始查看", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    } }

    if (gotoOpen && s != null) {
        // Counts raw newlines plus one, so "a\nb" gives 2 and empty text gives 1; this is only the
        // range hint shown in the dialog.
        val totalLines = s.text.count { it == '\n' } + 1
        GotoDialog(
            totalLines,
            { ln ->
                scope.launch { listState.scrollToItem((ln - 1).coerceAtLeast(0)) }
                gotoOpen = false
            },
            { gotoOpen = false },
        )
    }

    // Drawn after the Surface so it overlays the screen, anchored at the bottom centre.
    if (toast != null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Surface(
                Modifier.padding(20.dp),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.inverseSurface,
            ) {
                Text(
                    toast!!,
                    Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    color = MaterialTheme.colorScheme.inverseOnSurface,
                )
            }
        }
    }
}

private const val WRAP_FORCE_CUT = 3000  // 行数超过此值时强制自动换行

/** Each tab shows as [tab]; at most FileLoader.MAX_LINES lines. */
private fun splitLines(s: EditorSession, tab: String): Encodings.Lines {
    // The split stops at FileLoader.MAX_LINES and reports whether it cut anything; the tab
    // replacement keeps that flag unchanged.
    val r = Encodings.splitLines(s.text, FileLoader.MAX_LINES)
    return Encodings.Lines(r.items.map { it.replace("\t", tab) }, r.truncated)
}

// Tab strip: a horizontally scrolling row of session tabs, each with its name, a dirty
// marker and a close button, followed by a divider.
@Composable
private fun TabBar(vm: EditorViewModel) {
    // The row scrolls horizontally, so any number of tabs fits within the 40 dp height.
    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        vm.sessions.forEach { s ->
            val active = s.id == vm.activeId
            Surface(
                modifier = Modifier.clickable { vm.select(s.id) }.padding(top = 6.dp),
                shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp),
                color = if (active) MaterialTheme.colorScheme.surfaceVariant
                        else Color.Transparent,
            ) {
                Row(
                    Modifier.padding(start = 14.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(s.name, maxLines = 1, style = MaterialTheme.typography.labelMedium)
                    // A dot after the name marks a session with unsaved changes.
                    if (s.dirty) {
                        Text(" ●", color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall)
                    }
                    IconButton(onClick = { vm.close(s.id) }, Modifier.size(28.dp)) {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = "Close",
                            modifier = Modifier.size(16.dp),
                            tint = if (active) MaterialTheme.colorScheme.onSurface
                                   else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
    Divider()
}

// A text button that shows the current encoding and opens a menu
// of encodings to choose from.
@Composable
private fun EncodingChip(s: EditorSession, onChange: (String) -> Unit) {
    // Each chip has its own menu-open flag.
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) {
            Text(Encodings.labelOf(s.encoding), style = MaterialTheme.typography.labelMedium)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each encoding in CHOICES becomes one menu entry, and picking one passes its string
            // to onChange and then closes the menu.
            Encodings.CHOICES.forEach { enc ->
                DropdownMenuItem(text = { Text(enc) }, onClick = {
                    onChange(enc); open = false
                })
            }
        }
    }
}

@Composable
private fun EditContent(s: EditorSession, palette: EditorPalette) {
    Column(Modifier.fillMaxSize().background(palette.background)) {
        // Every keystroke writes the whole text back to the session and marks it dirty. The font
        // is fixed at 14 sp here and does not follow the font-size setting.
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
            // The height is raised to at least 1 before dividing, so an 800 × 0 image gives a
            // ratio of 800 rather than a division by zero.
            val ratio = s.imageW.toFloat() / s.imageH.coerceAtLeast(1)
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
        s.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The size line is shown even when only an error is set, so it can read 0 × 0.
        Text("${s.imageW} × ${s.imageH} px · ${s.size} 字节", style = MaterialTheme.typography.labelMedium)
        // Switching to hex mode here takes effect because hex mode is checked first when choosing
        // the content pane.
        TextButton(onClick = { s.hexMode = true }) { Text("十六进制查看") }
    }
}

@Composable
private fun HexContent(s: EditorSession, palette: EditorPalette) {
    val data = s.bytes
    // 16 bytes per row
    val rows = (data.size + 15) / 16
    LazyColumn(Modifier.fillMaxSize().background(palette.background).padding(6.dp)) {
        // With zero rows the list would be blank, so a placeholder item is shown instead.
        if (data.isEmpty()) item { Text("（空文件）", color = palette.lineNumber) }
        itemsIndexed((0 until rows).toList()) { _, row ->
            val offset = row * 16
            val ascii = StringBuilder()
            val hex = StringBuilder()
            for (i in 0 until 16) {
                val idx = offset + i
                if (idx < data.size) {
                    // Masking turns the signed byte into 0..255, so byte −1 becomes 255 and prints
                    // as "FF".
                    val v = data[idx].toInt() and 0xFF
                    hex.append("%02X ".format(v))
                    // Only printable ASCII from 0x20 to 0x7E is shown as a character; everything
                    // else shows as '.'.
                    ascii.append(if (v in 0x20..0x7E) v.toChar() else '.')
                } else { hex.append("   "); ascii.append(' ') }
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), verticalAlignment = Alignment.CenterVertically) {
                // The row offset is printed as eight hex digits, so row 2 shows 00000020.
                Text("%08X".format(offset), color = palette.lineNumber, fontSize = 11.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.width(78.dp))
                // The hex column has a fixed width and its own horizontal scroll, which keeps the
                // ASCII column at a fixed position.
                Text(hex.toString(), color = palette.foreground, fontSize = 11.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.width(390.dp).horizontalScroll(rememberScrollState()))
                Spacer(Modifier.width(12.dp))
                Text(ascii.toString(), color = palette.lineNumber, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
            }
        }
    }
}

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
        OutlinedTextField(
            value = query,
            onValueChange = onQuery,
            singleLine = true,
            placeholder = { Text("查找") },
            textStyle = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f)
        )
        // These only nudge the match counter in EditorScreen; the wrap into range happens there.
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
        // As an expression, this when must cover every Kind, so adding a Kind needs a new branch
        // here.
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
        if (matchCount > 0) Text(" · $matchCount 处匹配",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.weight(1f))
        // A count of 0 shows nothing, which is the case before the first split finishes.
        Text(if (lineCount > 0) "共 $lineCount 行" else "",
            style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun GotoDialog(totalLines: Int, onGo: (Int) -> Unit, onClose: () -> Unit) {
    // The typed text starts empty each time the dialog opens.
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
    // Syntax highlighting is skipped when lang is null. The walk below needs spans sorted by
    // start, non-overlapping and inside the line, because it slices the line from idx to each
    // span's start.
    val spans = lang?.let { Syntax.highlight(line, it) } ?: emptyList()
    if (spans.isEmpty()) {
        b.withStyle(base) { append(line) }
    } else {
        var idx = 0
        // For "val x" with one span over 0..3, "val" gets the token colour and " x" is added in
        // the base colour after the loop.
        for (sp in spans) {
            // Plain text between the previous token and this one
            if (sp.start > idx) {
                b.withStyle(base) { append(line.substring(idx, sp.start)) }
            }
            b.withStyle(SpanStyle(color = p.tokenColor(sp.tok))) { append(line.substring(sp.start, sp.end)) }
            idx = sp.end
        }
        // Adds any text after the last token in the base colour.
        if (idx < line.length) {
            b.withStyle(base) { append(line.substring(idx)) }
        }
    }
    // Copies the styled string and layers background spans on top, so the token colours stay under
    // the highlights.
    if (query.isNotEmpty()) {
        // Case-insensitive background highlight of every occurrence of the query
        val res = AnnotatedString.Builder(b.toAnnotatedString())
        // Both sides are lowercased with Locale.ROOT, so the case folding is the same whatever the
        // device locale is.
        val low = line.lowercase(Locale.ROOT)
        val q = query.lowercase(Locale.ROOT)
        var s = 0
        while (true) {
            val pos = low.indexOf(q, s)
            // The loop only exits through this return, once no further occurrence is found.
            if (pos < 0) return res.toAnnotatedString()
            res.addStyle(SpanStyle(background = Color(0x66FFEB3B)), pos, pos + q.length)
            // Searching resumes after the hit, so matches do not overlap: in "aaa", "aa" is marked
            // only at 0..2.
            s = pos + q.length
        }
    }
    return b.toAnnotatedString()
}

/**
 * Joins the highlighted lines with a newline after each one, including the last, and adds no query
 * marks.
 */
private fun buildFull(lines: List<String>, lang: Syntax.Lang?, p: EditorPalette): AnnotatedString {
    val b = AnnotatedString.Builder()
    for (ln in lines) {
        b.append(buildAnnotated(ln, lang, p, "", false))
        b.append("\n")
    }
    return b.toAnnotatedString()
}

// Draws the editor text either as a wrapping lazy list of lines or as one
// highlighted block that scrolls both ways.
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
    // The language is looked up from the file name once per name; an unknown name leaves lang null
    // and the text plain.
    val lang = remember(name) { Syntax.langForFilename(name)?.let { Syntax.byId(it) } }

    Box(
        Modifier
            .fillMaxSize()
            .background(palette.background),
        contentAlignment = Alignment.TopStart,
    ) {
        if (wrap) {
            LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
            ) {
                itemsIndexed(lines) { i, t ->
                    // Each line is highlighted on its own, with query hits marked.
                    val line = remember(t, lang, query) {
                        val base = buildAnnotated(t, lang, palette, "", false)
                        if (query.isEmpty()) base else buildAnnotatedString {
                            append(base)
                            // Case-insensitive search that steps past each hit by the query
                            // length, so the hits do not overlap.
                            var at = t.indexOf(query, ignoreCase = true)
                            while (at >= 0) {
                                addStyle(
                                    SpanStyle(background = palette.foreground.copy(alpha = 0.25f)),
                                    at, at + query.length,
                                )
                                at = t.indexOf(query, at + query.length, ignoreCase = true)
                            }
                        }
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(
                                if (i == matchLine) palette.foreground.copy(alpha = 0.12f) else Color.Transparent
                            ),
                    ) {
                        if (lineNums) {
                            Text(
                                "${i + 1}", color = palette.foreground.copy(alpha = 0.5f),
                                fontSize = fontSize, fontFamily = FontFamily.Monospace,
                                lineHeight = (fontSize.value * 1.4).sp,
                                modifier = Modifier.padding(end = 8.dp),
                            )
                        }
                        Text(
                            line, color = palette.foreground,
                            fontSize = fontSize, fontFamily = FontFamily.Monospace,
                            lineHeight = (fontSize.value * 1.4).sp,
                        )
                    }
                }
            }
        } else {
            // This branch does not use listState, and it shows no query marks or selected-line
            // background.
            val v = rememberScrollState()
            val h = rememberScrollState()
            // The full highlighted string is rebuilt only when the list of lines changes.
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
                    fontSize = fontSize, fontFamily = FontFamily.Monospace,
                    lineHeight = (fontSize.value * 1.4).sp,
                )
            }
        }
    }
}
