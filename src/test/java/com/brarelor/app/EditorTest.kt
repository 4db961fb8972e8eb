/*
 * Drives MainActivity's editor end to end under Robolectric. Each test writes files to external
 * storage, opens them from Home, then works the UI by visible labels and content descriptions and
 * checks what is shown or written to disk. open, menu and the click, waitForText and
 * waitUntilIdleAnd helpers carry every step, draining the main looper between actions.
 * WindowLayout is registered around each test so that dialogs get laid out while the rule waits
 * for idle.
 */
package com.brarelor.app

import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import com.brarelor.app.ui.theme.LightEditor
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.test.espresso.IdlingRegistry
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A fixed 411×891 dp xxhdpi screen keeps the same lines and tabs on screen in every run, and
 * native graphics mode runs Bitmap work and drawing through real native code.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * IdlingRegistry is process-wide, so the resource is added before each test and removed after
     * it.
     */
    @Before fun layOutDialogs() { IdlingRegistry.getInstance().register(WindowLayout) }
    @After fun done() { IdlingRegistry.getInstance().unregister(WindowLayout) }
    private val storage get() = Environment.getExternalStorageDirectory()
    private val long = (1..200).joinToString("\n") { if (it == 3) "needle-a" else if (it == 150) "needle-b" else "line $it" }

    /** Writes the files to storage and opens each from Home; the last one is the active tab. */
    private fun open(vararg files: Pair<String, ByteArray>) {
        // Every file is written before Home is refreshed, because Home only lists what exists when
        // it shows a folder.
        files.forEach { (name, bytes) -> File(storage, name).writeBytes(bytes) }
        rule.refreshHome()
        files.forEachIndexed { i, (name, _) ->
            if (i > 0) rule.activity.onBackPressedDispatcher.onBackPressed()
            rule.click(name)
        }
    }

    private fun menu(item: String) {
        rule.onNodeWithContentDescription("更多").performClick()
        rule.click(item)
    }

    @Test fun highlightsCodeNumbersLinesAndMarksTruncation() {
        open("Main.kt" to "fun main() = 42\nval s = \"x\"".toByteArray())
        rule.waitForText("fun main()")
        rule.onNodeWithText("2").assertIsDisplayed()
        // In the first row's spans, "fun" at offsets 0–3 must carry the keyword colour and "42" at
        // 13–15 the number colour.
        val spans = rule.onNodeWithText("fun main() = 42").fetchSemanticsNode().config[SemanticsProperties.Text][0].spanStyles
        assertTrue(spans.any { it.start == 0 && it.end == 3 && it.item.color == LightEditor.keyword })
        assertTrue(spans.any { it.start == 13 && it.end == 15 && it.item.color == LightEditor.number })
        rule.activity.onBackPressedDispatcher.onBackPressed()
        // 40,001 copies of "fun x" make a file large enough to be shown cut short, and its first
        // row may carry only foreground-coloured spans.
        open("big.txt" to "fun x\n".repeat(40_001).toByteArray())
        rule.waitForText("已截断")
        val plain = rule.onAllNodesWithText("fun x")[0].fetchSemanticsNode().config[SemanticsProperties.Text][0].spanStyles
        assertTrue(plain.all { it.item.color == LightEditor.foreground })
    }

    @Test fun searchCountsMatchesAndScrollsToEach() {
        open("long.txt" to long.toByteArray())
        rule.onNodeWithContentDescription("搜索").performClick()
        // The query is typed in upper case, yet both lower-case needles must count.
        rule.onNode(hasSetTextAction()).performTextInput("NEEDLE")
        rule.waitForText("2 处匹配")
        // 下 must bring needle-b into view, and 上 must then bring back needle-a.
        rule.click("下")
        rule.onNodeWithText("needle-b").assertIsDisplayed()
        rule.click("上")
        rule.onNodeWithText("needle-a").assertIsDisplayed()
    }

    @Test fun goToLineScrollsThere() {
        open("long.txt" to long.toByteArray())
        rule.waitForText("line 1")
        menu("跳转到行")
        rule.onNode(hasSetTextAction()).performTextInput("180")
        rule.click("Go")
        rule.onNodeWithText("line 180").assertIsDisplayed()
    }

    @Test fun tabsSelectCloseAndCloseAll() {
        open("a.txt" to "alpha".toByteArray(), "b.txt" to "beta".toByteArray(), "c.txt" to "gamma".toByteArray())
        // The tab's left end: the close button's 48dp touch target covers its middle.
        rule.onNodeWithText("a.txt").performTouchInput { click(Offset(width * 0.2f, centerY)) }
        rule.waitForText("alpha")
        // The first Close button belongs to a.txt's tab; afterwards no node shows a.txt and
        // c.txt's "gamma" is on screen.
        rule.onAllNodesWithContentDescription("Close")[0].performClick()
        rule.waitForText("gamma")
        assertEquals(0, rule.onAllNodesWithText("a.txt").fetchSemanticsNodes().size)
        menu("关闭全部")
        rule.waitForText("返回主页选择文件开始查看")
    }

    @Test fun switchingEncodingRereadsTheFile() {
        // The bytes are Shift_JIS, so the original text only reappears once Shift_JIS is picked
        // after the click on the GB18030 label.
        open("jp.txt" to "こんにちは世界".toByteArray(charset("Shift_JIS")))
        rule.click("GB18030")
        rule.click("Shift_JIS")
        rule.waitForText("こんにちは世界")
    }

    @Test fun editsAndSavesToPathAndDocument() {
        open("e.txt" to "old".toByteArray())
        rule.onNodeWithContentDescription("编辑").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("new text")
        rule.waitForText("已修改")
        rule.onNodeWithContentDescription("保存").performClick()
        rule.waitForText("已保存")
        assertEquals("new text", File(storage, "e.txt").readText())

        // The document starts longer than the text later saved into it, so the final check fails
        // if any of the old tail survives the save.
        File(docsProvider(), "d.txt").writeText("doc, longer than what is saved over it")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.click("系统文档")
        // pick answers the ACTION_OPEN_DOCUMENT request that 系统文档 started, using the provider's
        // URI.
        pick(rule.activity, Uri.parse("content://docs/d.txt"))
        rule.waitForText("doc")
        rule.onNodeWithContentDescription("编辑").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("saved to document")
        rule.onNodeWithContentDescription("保存").performClick()
        rule.waitUntilIdleAnd { File(DocProvider.dir, "d.txt").readText() == "saved to document" }
    }

    @Test fun showsImageSizeThenHexAndBack() {
        // A 3 × 2 PNG encoded in memory; its byte count is part of the expected info line.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // bad.png's three bytes are not an image, and pic.png, opened last, is the active tab.
        open("bad.png" to byteArrayOf(1, 2, 3), "pic.png" to png)
        rule.waitForText("3 × 2 px · ${png.size} 字节")
        rule.click("十六进制查看")
        // 89 50 4E 47 are the first four bytes of every PNG signature.
        rule.waitForText("89 50 4E 47")
        menu("十六进制查看")
        rule.waitForText("3 × 2 px")
        rule.click("bad.png")
        rule.waitForText("无法解码图片")
    }
}
