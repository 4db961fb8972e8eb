/*
 * Keeps the open editor sessions and tracks which one is active, opening files by path or content
 * URI through FileLoader. Opening a file that is already open reuses its session. Otherwise a new
 * session is created, made active and decoded on the IO dispatcher, which sets loaded at the end.
 * Changing the encoding decodes the original bytes again. Saving writes the text in the session's
 * encoding and clears dirty only on success.
 */
package com.brarelor.app.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brarelor.app.data.Encodings
import com.brarelor.app.data.FileLoader
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 持有所有打开的会话 */
class EditorViewModel : ViewModel() {
    val sessions = mutableStateListOf<EditorSession>()
    var activeId by mutableStateOf<Long?>(null)
    private var nextId = 1L

    val active get() = sessions.firstOrNull { it.id == activeId }

    fun openPath(ctx: Context, file: File) {
        load(ctx, FileLoader.load(ctx, file, file.name))
    }

    fun openUri(ctx: Context, uri: Uri, name: String) {
        load(ctx, FileLoader.loadUri(ctx, uri, name))
    }

    private fun load(ctx: Context, loaded: FileLoader.Loaded?) {
        // FileLoader returned null, so nothing is opened and the active session is unchanged.
        loaded ?: return
        // Opening a duplicate only switches tabs: the existing session keeps its text and dirty
        // flag and is not reloaded.
        sessions.firstOrNull { it.path == loaded.path && it.uri == loaded.uri }?.let { activeId = it.id; return }
        val s = EditorSession(nextId++, loaded.name, loaded.path, loaded.uri, loaded.kind,
            loaded.langId, loaded.bytes, loaded.size, loaded.truncated)
        sessions += s; activeId = s.id
        viewModelScope.launch { loadContent(ctx, s) }
    }

    /**
     * Text, encoding, image and error state are written from the IO dispatcher. loaded is set even
     * when image decoding recorded an error.
     */
    private suspend fun loadContent(ctx: Context, s: EditorSession) = withContext(Dispatchers.IO) {
        when (s.kind) {
            FileLoader.Kind.IMAGE -> decodeImage(s)
            else -> { val r = Encodings.decode(s.bytes, null); s.text = r.text; s.encoding = r.encoding }
        }
        s.loaded = true
    }

    private fun decodeImage(s: EditorSession) {
        runCatching {
            val b = s.bytes
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(b, 0, b.size, opts)
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                s.error = "无法解码图片"; return
            }
            var sample = 1
            val maxDim = 2048
            // Doubles until the longer side fits. For 5000x3000, 5000/2=2500 is above 2048, then
            // 5000/4=1250 fits, so sample becomes 4.
            while (maxOf(opts.outWidth, opts.outHeight) / sample > maxDim) sample *= 2
            val o2 = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = BitmapFactory.decodeByteArray(b, 0, b.size, o2)
            // imageW and imageH keep the full source size from the bounds pass, not the sampled
            // bitmap size. They are set before the image, so a frame that shows it has its size.
            s.imageW = opts.outWidth; s.imageH = opts.outHeight; s.image = bmp?.asImageBitmap()
            if (bmp == null) s.error = "无法解码图片"
        }.onFailure { s.error = it.message ?: "图片解码失败" }
    }

    fun chooseEncoding(s: EditorSession, encoding: String) {
        if (s.kind == FileLoader.Kind.IMAGE) return
        s.encoding = encoding
        // Decodes again from the original bytes, which discards unsaved edits; that is why dirty
        // is reset.
        s.text = Encodings.decodeLenient(s.bytes, encoding)
        s.dirty = false
    }

    fun save(ctx: Context, s: EditorSession, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                FileLoader.saveText(ctx, s.path, s.uri, s.text, s.encoding)
            }
            if (ok) s.dirty = false
            onDone(ok)
        }
    }

    fun close(id: Long) {
        val idx = sessions.indexOfFirst { it.id == id }
        if (idx < 0) return
        sessions.removeAt(idx)
        // Closing the active tab activates the last remaining session, or null when none remain.
        // Closing another tab keeps the current selection.
        if (activeId == id) activeId = sessions.lastOrNull()?.id
    }

    fun select(id: Long) { activeId = id }
    fun closeAll() { sessions.clear(); activeId = null }
}
