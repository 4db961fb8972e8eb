/*
 * Reads a local file or a content URI into a Loaded snapshot, capping the bytes read by the kind
 * kindOf picks from the name's extension. load and loadUri differ only in how they get the size
 * and the stream; both pass build a fill callback that copies the stream into the buffer build
 * sizes. Any exception yields null. saveText writes encoded text back to a path or URI.
 */
package com.brarelor.app.data

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Classifies files into text/image/binary by extension, caps what gets read,
 * and provides save helpers.
 */
object FileLoader {

    /**
     * build applies MAX_TEXT_BYTES, MAX_IMAGE_BYTES and MAX_HEX_BYTES as the read caps for TEXT,
     * IMAGE and BIN.
     */
    const val MAX_TEXT_BYTES = 2_000_000
    const val MAX_IMAGE_BYTES = 24_000_000
    const val MAX_LINES = 40_000
    const val MAX_HEX_BYTES = 512_000

    private val TEXT_EXT = setOf(
        "txt", "log", "md", "markdown", "cs", "cfg", "conf", "ini", "json", "jsonc", "xml",
        "html", "htm", "css", "js", "ts", "jsx", "tsx", "py", "java", "c", "h", "cpp", "hpp",
        "cc", "go", "rs", "php", "rb", "sh", "bash", "zsh", "bat", "sql", "yml", "yaml",
        "toml", "properties", "gradle", "kt", "kts", "swift", "dart", "asm", "s", "gitignore",
        "env", "mod", "sum", "vim", "pl", "pm", "lua", "r", "scss", "less", "vue", "svelte", "tex"
    )

    private val IMAGE_EXT = setOf(
        "png", "jpg", "jpeg", "gif", "webp", "bmp", "heic", "heif", "svg", "ico", "avif", "wbmp"
    )

    enum class Kind { TEXT, IMAGE, BIN }

    data class Loaded(
        val name: String,
        val path: String?,     // real filesystem path, null for content URIs
        val uri: String?,      // content:// for SAF saves
        val bytes: ByteArray,
        val kind: Kind,
        val langId: String?,
        val size: Long,
        val truncated: Boolean,
    )

    fun kindOf(name: String, length: Long = -1L): Kind {
        /**
         * No dot gives an empty extension and so BIN; "Main.KT" gives "kt", and ".gitignore" gives
         * "gitignore".
         */
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext in IMAGE_EXT) return Kind.IMAGE
        if (ext in TEXT_EXT) return Kind.TEXT
        return Kind.BIN
    }

    fun load(ctx: Context, file: File, name: String): Loaded? = runCatching {
        build(file.length(), name, file.path, null) { buf ->
            file.inputStream().use { s ->
                var off = 0
                // read may return fewer bytes than asked, so it loops until the buffer is full or
                // the stream ends; off is the count that is kept.
                while (off < buf.size) {
                    val n = s.read(buf, off, buf.size - off)
                    if (n < 0) break
                    off += n
                }
                off
            }
        }
    }.getOrNull()

    fun loadUri(ctx: Context, uri: Uri, name: String): Loaded? = runCatching {
        // An unknown or negative length, or a failure getting it, becomes -1, so build allocates
        // the full cap.
        val size = runCatching {
            ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
                ?.takeIf { it >= 0 } ?: -1L
        }.getOrDefault(-1L)
        // A null stream makes the call return null.
        val stream = ctx.contentResolver.openInputStream(uri) ?: return@runCatching null
        stream.use { s ->
            build(size, name, null, uri.toString()) { buf ->
                var off = 0
                while (off < buf.size) {
                    val n = s.read(buf, off, buf.size - off)
                    if (n < 0) break
                    off += n
                }
                off
            }
        }
    }.getOrNull()

    private fun build(
        size: Long,
        name: String,
        path: String?,
        uri: String?,
        fill: (ByteArray) -> Int,
    ): Loaded {
        val kind = kindOf(name, size)
        val cap = when (kind) {
            Kind.IMAGE -> MAX_IMAGE_BYTES
            Kind.TEXT -> MAX_TEXT_BYTES
            Kind.BIN -> MAX_HEX_BYTES
        }
        // Unknown or zero size (loadUri passes -1) allocates the full cap. Known sizes are
        // clamped: a 5,000,000-byte text file gets a 2,000,000-byte buffer. fill returns how many
        // bytes it read; only those are kept, so an empty file stays empty.
        val want = if (size > 0) minOf(size, cap.toLong()).toInt() else cap
        // copyOf trims the buffer to the count fill returns.
        val buf = ByteArray(want).let { it.copyOf(fill(it)) }
        // truncated is false whenever size is -1; the 5,000,000-byte text file above keeps
        // 2,000,000 bytes and is truncated.
        return Loaded(
            name = name,
            path = path,
            uri = uri,
            bytes = buf,
            kind = kind,
            langId = Syntax.langForFilename(name),
            size = size,
            truncated = size > buf.size,
        )
    }

    /** Save text to the file this snapshot was loaded from (fs or SAF). */
    fun saveText(ctx: Context, path: String?, uri: String?, text: String, encoding: String): Boolean =
        runCatching {
            val out: ByteArray = Encodings.encode(text, encoding)
            // A path wins over the URI; with neither, nothing is written and the result is false.
            if (path != null) {
                File(path).writeBytes(out)
                true
            } else if (uri != null) {
                // "wt" truncates the document before writing; a null stream or any exception gives
                // false.
                ctx.contentResolver.openOutputStream(Uri.parse(uri), "wt")?.use { it.write(out) }
                    ?: return@runCatching false
                true
            } else false
        }.getOrDefault(false)
}
