/*
 * Reads and writes user preferences in one private SharedPreferences file: theme, font size, tab
 * size, wrapping, line numbers and a recent-files list kept as one JSON string. Each getter opens
 * the preferences and falls back to a default. Each setter saves asynchronously with apply.
 */
package com.brarelor.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object AppSettings {
    private fun sp(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // theme: "system" | "light" | "dark"
    fun theme(ctx: Context): String = sp(ctx).getString(KEY_THEME, "system") ?: "system"
    fun setTheme(ctx: Context, v: String) = sp(ctx).edit().putString(KEY_THEME, v).apply()
    /**
     * Turns the stored theme into a dark flag: "dark" and "light" override the system setting, and
     * "system" or any other stored value follows uiDark, so "system" with uiDark true gives true.
     */
    fun isDark(ctx: Context, uiDark: Boolean): Boolean = when (theme(ctx)) {
        "dark" -> true
        "light" -> false
        else -> uiDark
    }

    fun fontSize(ctx: Context): Float = sp(ctx).getFloat(KEY_FONT, 14f)
    fun setFontSize(ctx: Context, v: Float) = sp(ctx).edit().putFloat(KEY_FONT, v).apply()

    /**
     * Clamping happens only on read, so a stored 0 reads back as 1.
     */
    fun tabSize(ctx: Context): Int = sp(ctx).getInt(KEY_TAB, 4).coerceIn(1, 16)
    fun setTabSize(ctx: Context, v: Int) = sp(ctx).edit().putInt(KEY_TAB, v).apply()

    fun wrap(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_WRAP, true)
    fun setWrap(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(KEY_WRAP, v).apply()

    fun lineNums(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_LINE, true)
    fun setLineNums(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(KEY_LINE, v).apply()

    // recent files: JSON array of {name,path,uri,encoding}
    data class RecentEntry(val name: String, val path: String?, val uri: String?, val encoding: String?)

    private const val KEY_RECENT = "recent"

    fun recent(ctx: Context): List<RecentEntry> {
        val raw = sp(ctx).getString(KEY_RECENT, "[]") ?: "[]"
        // Malformed JSON or a non-object element yields an empty list rather than a partial one.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                RecentEntry(
                    name = o.optString("name"),
                    path = o.optString("path").takeIf { it.isNotBlank() },
                    uri = o.optString("uri").takeIf { it.isNotBlank() },
                    encoding = o.optString("encoding").takeIf { it.isNotBlank() },
                )
            }
        } catch (e: Throwable) {
            emptyList()
        }
    }

    fun addRecent(ctx: Context, entry: RecentEntry, max: Int = 30) {
        // An entry with the same path and uri pair is dropped first, so reopening a file moves it
        // to the front instead of duplicating it. With the default max of 30 and 30 stored
        // entries, a new file pushes out the oldest.
        val list = recent(ctx).filterNot { it.path == entry.path && it.uri == entry.uri }.toMutableList()
        list.add(0, entry)
        val kept = list.take(max)
        val arr = JSONArray()
        kept.forEach {
            arr.put(JSONObject().apply {
                put("name", it.name); put("path", it.path ?: ""); put("uri", it.uri ?: ""); put("encoding", it.encoding ?: "")
            })
        }
        sp(ctx).edit().putString(KEY_RECENT, arr.toString()).apply()
    }

    private const val KEY_TAB = "tab_size"
    private const val KEY_WRAP = "wrap"
    private const val KEY_LINE = "line_nums"
    private const val KEY_FONT = "font_size"
    private const val KEY_THEME = "theme"
    private const val FILE = "brarelor_prefs"
}
