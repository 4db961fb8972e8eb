package com.brarelor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * rule.waitUntil {} only advances Compose's test clock; under Robolectric's PAUSED looper the
 * main Looper (where Dispatchers.Main / viewModelScope continuations are posted) is drained only
 * by waitForIdle()/ShadowLooper.idle(). Poll with both.
 */
fun ComposeTestRule.waitUntilIdleAnd(timeoutMillis: Long = 5_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMillis ms" }
        Thread.sleep(10)
    }
}

/** Runs stubs/AppServer.java on a free port and points the app at it (brarelor.server). */
class StubServer(val apk: java.io.File, version: String, code: Int, vararg notes: String) : AutoCloseable {
    val crashDir = kotlin.io.path.createTempDirectory("crash").toFile()
    val port = java.net.ServerSocket(0).use { it.localPort }
    private val proc = ProcessBuilder(
        listOf(System.getProperty("java.home") + "/bin/java", "stubs/AppServer.java", "$port", crashDir.path,
            apk.path, version, "$code", "测试版") + notes
    ).redirectErrorStream(true).start()

    init {
        check(proc.inputStream.bufferedReader().readLine() == "listening on $port")
        System.setProperty("brarelor.server", "http://127.0.0.1:$port")
    }

    /** Crash reports received, oldest first. */
    fun crashes(): List<String> =
        crashDir.listFiles()!!.sortedBy { it.name.filter(Char::isDigit).toInt() }.map { it.readText() }

    override fun close() {
        proc.destroy()
        proc.waitFor()
    }
}

/**
 * Robolectric runs no layout pass for a dialog window's later layout requests (the text field in
 * GotoDialog leaves one pending, and Compose never gets idle). As an Espresso idling resource, which
 * Compose's waitForIdle polls, this lays out every window's Compose root whenever idleness is checked.
 */
object WindowLayout : androidx.test.espresso.IdlingResource {
    override fun getName() = "WindowLayout"
    override fun registerIdleTransitionCallback(cb: androidx.test.espresso.IdlingResource.ResourceCallback?) {}
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    override fun isIdleNow(): Boolean {
        fun views(v: android.view.View): List<android.view.View> =
            listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val wm = android.view.WindowManagerGlobal.getInstance()
        wm.viewRootNames.mapNotNull { wm.getRootView(it) }.flatMap(::views)
            .filterIsInstance<androidx.compose.ui.platform.ViewRootForTest>()
            .forEach { if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() }
        return true
    }
}

/** Clicks the node with [text] once it shows, then lets the main looper run. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.click(text: String, index: Int = 0) {
    waitUntilIdleAnd { onAllNodesWithText(text).fetchSemanticsNodes().size > index }
    onAllNodesWithText(text)[index].performClick()
    waitUntilIdleAnd { true }
}

/** Waits for a node whose text holds [text]; a wrapped editor row's text is its one line. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitForText(text: String) =
    waitUntilIdleAnd { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Home lists a folder when it shows it: switching tabs lists files made since. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.refreshHome() {
    click("最近文件")
    click("文件浏览")
}

/** Answers the system picker that "系统文档" opened with [uri]. */
fun pick(activity: Activity, uri: Uri) {
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
}

fun docsProvider(): File {
    DocProvider.dir = kotlin.io.path.createTempDirectory("docs").toFile()
    Robolectric.setupContentProvider(DocProvider::class.java, "docs")
    return DocProvider.dir
}
