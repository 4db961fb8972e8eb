package com.brarelor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarelor.app.data.AppSettings
import com.brarelor.app.data.Encodings
import com.brarelor.app.ui.theme.LocalEditorPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun EditorScreen(vm: EditorViewModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val palette = LocalEditorPalette.current
    var menuOpen by remember { mutableStateOf(false) }
    var searchOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var matchIndex by remember { mutableStateOf(0) }
    var gotoOpen by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<String?>(null) }
    var toastKey by remember { mutableStateOf(0) }

    // Keyed on toastKey rather than toast, so a repeated identical message still restarts the
    // timer and each toast stays up for the full 1600 ms.
    LaunchedEffect(toastKey) {
        if (toast != null) {
            delay(1600)
            toast = null
        }
    }

    val s = vm.active
    val listState = rememberLazyListState()
    val wrap = AppSettings.wrap(ctx)
    val lineNums = AppSettings.lineNums(ctx)
    val fontSp = AppSettings.fontSize(ctx).sp

    Column(Modifier.fillMaxSize()) {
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
                    IconButton(onClick = { s.editing = !s.editing }) {
                        Icon(
                            Icons.Default.Edit, "编辑",
                            tint = if (s.editing) MaterialTheme.colorScheme.primary else Color.Unspecified,
                        )
                    }
                    // Save stays visible after leaving edit mode while unsaved changes remain.
                    if (s.editing || s.dirty) {
                        IconButton(onClick = {
                            vm.save(ctx, s) { msg ->
                                toast = msg
                                // Bumping the key is what restarts the hide timer; setting toast
                                // alone would not if the text were unchanged.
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
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Default.MoreVert, "更多")
                }
            }
        }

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
                EncodingChip(s) { enc -> vm.chooseEncoding(s, enc) }
                Spacer(Modifier.weight(1f))
                // An unsaved change replaces the encoding label until the file is saved.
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
            val splitState = produceState(Encodings.Lines(emptyList(), false), s.text) {
                // Splitting runs off the main thread and restarts whenever s.text changes; until
                // it first finishes, lines is the empty initial list.
                value = withContext(Dispatchers.Default) { splitLines(s) }
            }
            val lines = splitState.value.items
            // Matching is case-insensitive and recomputed only when lines or query change; a blank
            // query yields no matches.
            val matches = remember(lines, query) {
                if (query.isBlank()) emptyList() else
                    lines.indices.filter { lines[it].contains(query, ignoreCase = true) }
            }
            // matchIndex is moved freely by the prev/next buttons and can go negative or past the
            // end; mod wraps it, e.g. -1 with 5 matches gives 4, and 7 gives 2.
            val clampedMatchIndex = if (matches.isEmpty()) 0
                else matchIndex.mod(matches.size)
            val currentMatchLine = matches.getOrNull(clampedMatchIndex)
            // Above 3000 lines wrapping is forced on, whatever the user setting says.
            val effectiveWrap = wrap || lines.size > WRAP_FORCE_CUT

            // Order sets priority: an image wins over hex mode, and hex mode wins over editing.
            when {
                s.image != null -> ImageContent(s)
                s.hexMode -> HexContent(s, palette)
                s.editing && s.isText -> EditContent(s, palette)
                else -> TextContent(s.name, lines, listState, query, currentMatchLine, palette, effectiveWrap, lineNums, fontSp)
            }

            // Shown as truncated if either the loaded text or the line split was cut short.
            InfoLine(s, lines.size, matches.size, s.truncated || splitState.value.truncated)
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("返回主页选择文件开始查看", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }

    if (gotoOpen && s != null) {
        // Counts newline characters plus one, so "a\nb" gives 2 and a trailing newline adds an
        // empty last line.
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
