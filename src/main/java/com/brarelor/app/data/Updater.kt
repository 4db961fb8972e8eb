package com.brarelor.app.data

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 应用内更新：从应用服务器取更新清单（JSON），下载 APK 到缓存目录，计算 SHA-256。
 */
object Updater {

    private val MANIFEST_URL get() = "${CrashLog.SERVER}/brarelor-update/manifest.json"

    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    data class Manifest(
        val version: String,
        val versionCode: Int,
        val name: String,
        val notes: List<String>,
        val url: String,
        val sha256: String,
    ) {
        /** 比应用自身版本（CHANGELOG 最新一条）新；逐段按数字比较，"1.10" 比 "1.9" 新。 */
        fun isNewer(): Boolean {
            val mine = CHANGELOG.last().version.split('.').map { it.toIntOrNull() ?: 0 }
            val theirs = version.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(mine.size, theirs.size)) {
                val d = theirs.getOrElse(i) { 0 } - mine.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            return false
        }
    }

    /** 阻塞请求；连不上、非 2xx 或内容不可用时返回 null。 */
    fun fetchManifest(): Manifest? = runCatching {
        client.newCall(Request.Builder().url(MANIFEST_URL).build()).execute().use { resp ->
            if (!resp.isSuccessful) return@use null
            val o = JSONObject(resp.body!!.string())
            val notes = o.optJSONArray("notes")
            Manifest(
                version = o.getString("version"),
                versionCode = o.getInt("versionCode"),
                name = o.optString("name"),
                notes = (0 until (notes?.length() ?: 0)).map { notes!!.getString(it) },
                url = o.getString("url"),
                sha256 = o.optString("sha256"),
            ).takeIf { it.version.isNotBlank() && it.url.isNotBlank() }
        }
    }.getOrNull()

    /**
     * 在 IO 线程把 APK 下载到 cacheDir（@xml/file_paths 的 cache-path）；
     * onProgress(已读, 总长)，总长未知时为 -1。失败返回 null。
     */
    suspend fun download(
        ctx: Context,
        url: String,
        versionCode: Int,
        onProgress: (Long, Long) -> Unit,
    ): File? = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val body = resp.body!!
                val total = body.contentLength()
                val file = File(ctx.cacheDir, "update_$versionCode.apk")
                body.byteStream().use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var read = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            read += n
                            onProgress(read, total)
                        }
                    }
                }
                file
            }
        }.getOrNull()
    }

    /** 文件的 SHA-256，小写十六进制。 */
    fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
