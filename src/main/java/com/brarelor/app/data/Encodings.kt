package com.brarelor.app.data

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Base64

/**
 * Text encoding helpers: detection, decoding, encoding and line splitting.
 */
object Encodings {
    /** Selectable encoding labels. */
    val CHOICES = listOf(
        "UTF-8", "UTF-16 LE", "UTF-16 BE",
        "GB18030", "GBK", "GB2312", "Big5", "Shift_JIS", "ISO-8859-1", "UTF-16"
    )

    /** Human label → JVM charset name. */
    fun charsetName(label: String): String = when (label) {
        "UTF-16 LE" -> "UTF-16LE"
        "UTF-16 BE" -> "UTF-16BE"
        else -> label
    }

    /** JVM charset name → human label. */
    fun labelOf(charset: String): String = when (charset) {
        "UTF-16LE" -> "UTF-16 LE"
        "UTF-16BE" -> "UTF-16 BE"
        "UTF-16" -> "UTF-16"
        else -> charset
    }

    data class Decoded(val text: String, val encoding: String)

    /** Decode leniently in the given encoding, detecting one first when none is given. */
    fun decode(bytes: ByteArray, encoding: String?): Decoded {
        // detect returns JVM names such as "UTF-16LE", which charsetName passes through unchanged.
        val enc = encoding ?: detect(bytes)
        val text = decodeLenient(bytes, enc)
        return Decoded(text, enc)
    }

    /** Decode leniently (malformed or unmappable input becomes replacement chars). */
    fun decodeLenient(bytes: ByteArray, encoding: String): String {
        val cs = Charset.forName(charsetName(encoding))
        val dec = cs.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
        return dec.decode(ByteBuffer.wrap(bytes)).toString()
    }

    /** Strict decode; returns null if bytes are invalid for that charset. */
    private fun strictDecode(bytes: ByteArray, charset: String): String? = try {
        val cs = Charset.forName(charsetName(charset))
        val dec = cs.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        dec.decode(ByteBuffer.wrap(bytes)).toString()
    } catch (_: Throwable) { null }

    /** Best-effort detection: BOM, then UTF-8 validity, then UTF-16 null-byte pattern, else GB18030. */
    fun detect(bytes: ByteArray): String {
        // BOM
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) return "UTF-8"
        if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) return "UTF-16LE"
        if (bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) return "UTF-16BE"
        if (bytes.isEmpty()) return "UTF-8"
        // Only the first 64KB are examined.
        val sample = if (bytes.size > DETECT_SAMPLE) {
            // Index DETECT_SAMPLE is the first byte left out. If it is a UTF-8 continuation byte,
            // step back at most 3 bytes, since a UTF-8 sequence is at most 4 bytes long, so the
            // sample ends before the split character.
            var cut = DETECT_SAMPLE
            // Don't split a UTF-8 multi-byte sequence at the sample boundary.
            while (cut > DETECT_SAMPLE - 3 && (bytes[cut].toInt() and 0xC0) == 0x80) cut--
            bytes.copyOfRange(0, cut)
        } else bytes
        // Strict UTF-8 decode.
        if (strictDecode(sample, "UTF-8") != null) return "UTF-8"
        // UTF-16 heuristic: lots of zero bytes interleaved.
        val evenZero = sample.indices.count { it % 2 == 0 && sample[it] == 0.toByte() }
        val oddZero = sample.indices.count { it % 2 == 1 && sample[it] == 0.toByte() }
        // The sample is never empty here. A 1-byte sample becomes n = 2, so n / 16 = 0 and neither
        // UTF-16 branch can match.
        val n = sample.size.coerceAtLeast(2)
        // For example, a 1000-byte sample with 300 zeros at even offsets and 10 at odd offsets
        // gives 300 > 250 and 10 < 62, so it is read as UTF-16BE.
        if (evenZero > n / 4 && oddZero < n / 16) return "UTF-16BE"
        if (oddZero > n / 4 && evenZero < n / 16) return "UTF-16LE"
        return "GB18030"
    }

    /** Encode text to bytes in the given encoding. */
    fun encode(text: String, encoding: String): ByteArray {
        val cs = Charset.forName(charsetName(encoding))
        return text.toByteArray(cs)
    }

    /** Base64 encoding of raw bytes. */
    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    private const val DETECT_SAMPLE = 64 * 1024

    // ---- Bounded line splitting ----
    // Cuts lines with indexOf and stops after [max] lines; [Lines.truncated] is true
    // when the limit was reached before the end of the text.
    class Lines(val items: List<String>, val truncated: Boolean)

    /**
     * "a\nb\n" gives ["a", "b", ""]. Carriage returns are kept. If max <= 0, non-empty text gives
     * no items and truncated = true.
     */
    fun splitLines(text: String, max: Int): Lines {
        if (text.isEmpty()) return Lines(emptyList(), false)
        val out = ArrayList<String>()
        var start = 0
        while (out.size < max) {
            val nl = text.indexOf('\n', start)
            if (nl < 0) {
                out.add(text.substring(start)); return Lines(out, false)
            }
            out.add(text.substring(start, nl))
            start = nl + 1
        }
        // This is also reached when only an empty last segment after a trailing newline was left.
        return Lines(out, true)
    }
}
