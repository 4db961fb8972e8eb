/*
 * Tests update checks and crash-report upload against a local HTTP server that StubServer runs as
 * a separate Java process. Its constructor points the app at the server through the
 * brarelor.server property, and use stops it after the test. Code is reached both directly through
 * Updater and CrashLog and through the About screen's buttons. Setting the property to a port
 * nothing listens on covers the unreachable case.
 */
package com.brarelor.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.brarelor.app.data.CrashLog
import com.brarelor.app.data.Updater
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class UpdaterTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * 200,000 random bytes served as the APK; the server hashes the file when it starts, so
     * rewriting the file later makes the served bytes miss the advertised SHA-256.
     */
    private val apk = File.createTempFile("app", ".apk").apply { writeBytes(Random.nextBytes(200_000)) }
    /**
     * The port was free and then released, so nothing started by this test listens on it.
     */
    private val closedPort = "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort }

    private fun checkForUpdate() {
        rule.click("关于")
        rule.click("检查更新")
    }

    @Test fun isNewerComparesNumberByNumber() {
        // The version string decides, compared number by number: "1.10" is newer because 10 > 2,
        // "1.2.1" is newer while "1.2" is not, "1.1.9" is not, and version code 9 changes none of
        // these results.
        val newer = { v: String -> Updater.Manifest(v, 9, "", emptyList(), "u", "").isNewer() }
        assertFalse(newer("1.1"))
        assertFalse(newer("1.2"))
        assertFalse(newer("1.1.9"))
        assertTrue(newer("1.2.1"))
        assertTrue(newer("1.10"))
        assertTrue(newer("2"))
    }

    @Test fun latestVersionIsReported() = StubServer(apk, "1.2", 3).use {
        checkForUpdate()
        rule.waitForText("已是最新版本")
    }

    @Test fun foundUpdateDownloadsWithProgressVerifiesAndInstalls() = StubServer(apk, "1.3", 4, "更快的搜索").use {
        val m = Updater.fetchManifest()!!
        val progress = mutableListOf<Pair<Long, Long>>()
        // download reports (received, total) pairs; the last one must be 200,000 of 200,000, and
        // the file must hash to the manifest's sha256.
        val file = runBlocking { Updater.download(rule.activity, m.url, m.versionCode) { r, t -> progress += r to t } }!!
        assertTrue(file.readBytes().contentEquals(apk.readBytes()))
        assertEquals(m.sha256, Updater.sha256(file))
        assertEquals(200_000L to 200_000L, progress.last())

        checkForUpdate()
        rule.waitForText("更快的搜索")
        rule.click("发现新版本, 下载并安装")  // the top button does what its label offers
        rule.waitForText("下载完成, 校验通过")
        // Both install buttons must start an ACTION_VIEW with the APK MIME type through the app's
        // FileProvider authority.
        for (button in listOf("立即安装", "安装新版本")) {
            rule.click(button)
            val install = shadowOf(rule.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("com.brarelor.app.fileprovider", install.data!!.authority)
        }
    }

    @Test fun hashMismatchIsRefusedAndBadAnswersGiveNull() = StubServer(apk, "1.3", 4).use { stub ->
        apk.writeBytes(Random.nextBytes(1000))
        checkForUpdate()
        rule.click("下载并安装 (v1.3)")
        rule.waitForText("SHA-256 校验失败")
        // The manifest path under /elsewhere is not served, so fetchManifest must give null.
        System.setProperty("brarelor.server", "http://127.0.0.1:${stub.port}/elsewhere")
        assertNull(Updater.fetchManifest())
    }

    @Test fun unreachableServerGivesNull() {
        System.setProperty("brarelor.server", closedPort)
        assertNull(Updater.fetchManifest())
        checkForUpdate()
        rule.waitForText("无法连接更新服务器")
    }

    @Test fun uncaughtExceptionIsRecordedAndUploaded() = StubServer(apk, "1.2", 3).use { stub ->
        Thread({ throw IllegalStateException("boom-upload") }, "worker").apply { start(); join() }
        // Robolectric keeps earlier tests' apps, whose handlers this one hands on to, in the chain: first is ours.
        val report = JSONObject(stub.crashes().first())
        // The uploaded report names the thread that threw and carries a stack that includes the
        // message.
        assertEquals("worker", report.getString("thread"))
        assertTrue(report.getString("stack").contains("boom-upload"))
        assertTrue(CrashLog.latestText(rule.activity)!!.contains("上传状态: 已上报"))
    }

    @Test fun nextStartSendsUnsentLogsInOrder() {
        System.setProperty("brarelor.server", closedPort)
        for (msg in listOf("first", "second")) {
            CrashLog.record(rule.activity, Thread.currentThread(), RuntimeException(msg))
            // Spaces the two records 5 ms apart before either can be sent.
            Thread.sleep(5)
        }
        assertTrue(CrashLog.latestText(rule.activity)!!.contains("未上报"))
        StubServer(apk, "1.2", 3).use { stub ->
            rule.activity.application.onCreate()  // the next start flushes them
            rule.waitUntilIdleAnd { CrashLog.latestText(rule.activity)!!.contains("已上报") }
            // A stack's first line reads "java.lang.RuntimeException: first", so the text after ":
            // " is the message; crashes sorts files by their arrival number, so the list shows
            // send order.
            assertEquals(listOf("first", "second"),
                stub.crashes().map { JSONObject(it).getString("stack").substringBefore('\n').substringAfter(": ") })
        }
    }
}
