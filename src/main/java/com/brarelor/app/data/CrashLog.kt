/*
 * Records uncaught exceptions as JSON files in the app's private "crash" folder and reports them
 * to a server. record builds the JSON with the "uploaded" flag set to false, writes it, trims old
 * files, saves a readable text copy and tries one upload, in that order. Each step runs inside
 * runCatching, so a failure in one step does not stop the next. The JSON files are the only shared
 * state: upload sets "uploaded" to true, flush and latestText read the flag, and prune deletes the
 * oldest files. Ordering by file name gives time order because every name embeds ts().
 */
package com.brarelor.app.data

import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 崩溃日志：未捕获异常 → 写到应用私有目录的 JSON 文件 → 尽力 POST 到服务器。
 *
 *  - 另存一份可读的 .txt 到公共 Download/BrareLor/（Android 10 及以上）。
 *  - 上传失败不重试，未上传的日志可由 [flush] 补传。
 *  - 私有目录最多保留 [MAX_FILES] 个日志文件。
 */
object CrashLog {

    private const val DIR = "crash"
    /** 应用服务器地址；系统属性 brarelor.server 可改指向（本机运行与测试时）。Updater 也用它。 */
    val SERVER: String get() = System.getProperty("brarelor.server") ?: "http://203.0.113.10"
    /**
     * This is a getter, so it is rebuilt on each call and a changed brarelor.server property takes
     * effect at once; a server value S gives "S/brarelor-crash/".
     */
    private val UPLOAD_URL get() = "$SERVER/brarelor-crash/"
    private const val MAX_FILES = 20

    /**
     * mkdirs runs on every call, so callers never check that the folder exists first.
     */
    private fun dir(ctx: Context): File = File(ctx.filesDir, DIR).apply { mkdirs() }

    /** 落盘 + 尝试立即上传。 */
    fun record(ctx: Context, thread: Thread, t: Throwable) {
        val file = File(dir(ctx), "crash_${ts()}.json")
        val json = buildJson(ctx, thread, t)
        // If this write fails, the error is swallowed and the later upload(file) cannot read the
        // file, so it returns false.
        runCatching { file.writeText(json.toString()) }
        // Pruning runs after the write, so the new file counts toward the limit.
        runCatching { prune(ctx) }
        // 落盘后给用户一份可直接查看的 .txt（存 Download/BrareLor/），用文件管理器就能打开。
        runCatching { savePublicCopy(ctx, json) }
        // The Boolean result is ignored here; a failed upload leaves "uploaded" false, and flush
        // can send the file later.
        runCatching { upload(file) }
    }

    /** 补传所有没发出去的日志。 */
    fun flush(ctx: Context) {
        val files = dir(ctx).listFiles { f -> f.name.endsWith(".json") } ?: return
        // Oldest first, so logs go out in the order the crashes happened.
        for (f in files.sortedBy { it.name }) {
            // A file that cannot be read or parsed counts as not uploaded and is passed on to
            // upload.
            val uploaded = runCatching { JSONObject(f.readText()).optBoolean("uploaded", false) }
                .getOrDefault(false)
            if (uploaded) continue
            if (runCatching { upload(f) }.getOrDefault(false)) continue
            // Stopping at the first failure keeps the order: newer logs are never sent before
            // older unsent ones.
            break   // 上传失败就停下，剩下的留到下次
        }
    }

    /** 最近一条崩溃的人话摘要。找不到返回 null。 */
    fun latestText(ctx: Context): String? {
        val files = dir(ctx).listFiles { f -> f.name.endsWith(".json") } ?: return null
        val f = files.sortedByDescending { it.name }.firstOrNull() ?: return null
        // Any read or parse error gives null, not an exception.
        return runCatching { formatForDisplay(f) }.getOrNull()
    }

    /**
     * optString returns an empty string for a missing key, so absent fields print blank; numeric
     * fields such as "code" and "sdk" are printed as text.
     */
    private fun formatForDisplay(json: JSONObject): String = buildString {
        appendLine("时间: ${json.optString("time")}")
        appendLine("线程: ${json.optString("thread")}")
        appendLine("应用版本: ${json.optString("version")} (code ${json.optString("code")})")
        appendLine("设备: ${json.optString("brand")} ${json.optString("device")} · Android ${json.optString("sdk")}")
        // The public copy made in record is formatted before the upload, so it always shows 未上报.
        appendLine("上传状态: ${if (json.optBoolean("uploaded")) "已上报" else "未上报"}")
        appendLine("----")
        append(json.optString("stack"))
    }

    private fun formatForDisplay(file: File): String =
        formatForDisplay(JSONObject(file.readText()))

    /**
     * 落一份可读的 .txt 到公共 Download/BrareLor/。用 MediaStore 写入，
     * 这样任意文件管理器打开就能看到，不需要 root、不需要 adb。
     * Android 10 以下什么也不做。
     */
    private fun savePublicCopy(ctx: Context, json: JSONObject) {
        // MediaStore.Downloads and RELATIVE_PATH exist only from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val name = "BrareLor_crash_${ts()}.txt"
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            put(
                MediaStore.Downloads.RELATIVE_PATH,
                "${Environment.DIRECTORY_DOWNLOADS}/BrareLor",
            )
        }
        // A null Uri means the provider refused the entry, so nothing is written.
        val uri = ctx.contentResolver.insert(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, values,
        ) ?: return
        try {
            ctx.contentResolver.openOutputStream(uri)?.use { os ->
                os.write(formatForDisplay(json).toByteArray(Charsets.UTF_8))
            }
        } catch (e: Exception) {
            // 写失败就删掉这条记录，不影响 JSON 落盘
            runCatching { ctx.contentResolver.delete(uri, null, null) }
        }
    }

    private fun buildJson(ctx: Context, thread: Thread, t: Throwable): JSONObject {
        // A lookup failure gives null, which leads to version "?" and code -1.
        val pkg = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        }.getOrNull()
        return JSONObject().apply {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            put("time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
            put("thread", thread.name)
            put("version", pkg?.versionName ?: "?")
            put("code", versionCodeOf(pkg))
            put("device", Build.MODEL)
            put("brand", Build.BRAND)
            put("sdk", Build.VERSION.SDK_INT)
            put("stack", t.stackTraceToString())
            put("uploaded", false)
        }
    }

    /**
     * A new client is built on each call, and execute blocks the calling thread for at most about
     * 3 s to connect and 5 s each to read and write. Any exception gives false.
     */
    private fun upload(file: File): Boolean = runCatching {
        val json = JSONObject(file.readText())
        val client = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .build()
        val req = Request.Builder()
            .url(UPLOAD_URL)
            .post(
                json.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
            )
            .build()
        client.newCall(req).execute().use { resp ->
            val ok = resp.isSuccessful
            if (ok) {
                json.put("uploaded", true)
                // If this rewrite fails, the method still returns true, but the file keeps
                // "uploaded" false and flush will send it again.
                runCatching { file.writeText(json.toString()) }
            }
            // A non-2xx response returns false and leaves the file unchanged.
            ok
        }
    }.getOrDefault(false)

    private fun prune(ctx: Context) {
        val files = dir(ctx).listFiles { f -> f.name.endsWith(".json") } ?: return
        // Sorting newest first and dropping MAX_FILES keeps the 20 newest; with 23 files, the 3
        // oldest are deleted.
        for (f in files.sortedByDescending { it.name }.drop(MAX_FILES)) f.delete()
    }

    /**
     * longVersionCode exists from API 28; older devices fall back to the deprecated int
     * versionCode.
     */
    @Suppress("DEPRECATION")
    private fun versionCodeOf(info: PackageInfo?): Long =
        if (info == null) -1L
        else if (Build.VERSION.SDK_INT >= 28) info.longVersionCode
        else info.versionCode.toLong()

    /**
     * Fixed-width fields make lexical order of names match time order, which flush, latestText and
     * prune rely on.
     */
    private fun ts(): String =
        SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
}
