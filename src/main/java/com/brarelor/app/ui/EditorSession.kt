/*
 * Holds the state of one open file. The file metadata and raw bytes are fixed when the object is
 * built. The view model fills in the Compose state after loading finishes in the background, and
 * the UI observes it.
 */
package com.brarelor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap

import com.brarelor.app.data.Encodings
import com.brarelor.app.data.FileLoader

/**
 * 一个打开的文件实例。该类的所有可观察字段都用 Compose State，
 * 比如 text、encoding、dirty、hexMode；EditorSession 对象本身通过 SnapshotStateList<EditorSession> 被观察。
 * 图片在后台任务中解码成 ImageBitmap（大图按采样缩小）。
 * 文本字节通过 Encodings.decode 检测编码，并把解码结果写入 session.text。
 * encoding 的初始值：文本走 Encodings.detect(bytes)，图片固定为“图片”，二进制是“二进制”。
 * 二进制文件默认进入 hex 模式。
 */
class EditorSession(
    val id: Long,
    val name: String,
    val path: String?,
    val uri: String?,
    val kind: FileLoader.Kind,
    val lang: String?,
    val bytes: ByteArray,
    val size: Long,
    val truncated: Boolean,
) {
    /**
     * Stays empty until the view model's loadContent decodes the bytes, so any read before loaded
     * becomes true sees an empty string.
     */
    var text by mutableStateOf("")
    var encoding by mutableStateOf(
        when (kind) {
            FileLoader.Kind.TEXT -> Encodings.detect(bytes)
            FileLoader.Kind.IMAGE -> "图片"
            FileLoader.Kind.BIN -> "二进制"
        }
    )
    var dirty by mutableStateOf(false)
    var hexMode by mutableStateOf(kind == FileLoader.Kind.BIN)
    var editing by mutableStateOf(false)
    var image by mutableStateOf<ImageBitmap?>(null)
    /**
     * These hold the full source size from the bounds pass, not the sampled bitmap size. They stay
     * 0 for non-image files and when the bounds pass reports no size.
     */
    var imageW by mutableStateOf(0); var imageH by mutableStateOf(0)
    var loaded by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    val isText get() = kind == FileLoader.Kind.TEXT
}
