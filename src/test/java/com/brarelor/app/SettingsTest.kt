/*
 * Checks that the settings, about and crash-log screens change what MainActivity shows. Results
 * are read from the semantics tree, the clipboard, started intents and real pixels. pixel copies
 * the whole window into a bitmap before reading one pixel, and the theme test compares those
 * pixels with fixed ARGB colours.
 */
package com.brarelor.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import com.brarelor.app.data.CrashLog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private fun back() = rule.activity.onBackPressedDispatcher.onBackPressed()

    /** The colour of the pixel at ([x], [y]) as drawn; a negative y counts from the bottom. */
    private fun pixel(x: Int = 5, y: Int = -5): Int {
        // The copy is posted through a main-looper handler, so the looper is idled before getPixel
        // reads the bitmap.
        val w = rule.activity.window
        val bmp = Bitmap.createBitmap(w.decorView.width, w.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(w, bmp, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        // A negative y counts up from the bottom: on a bitmap 2673 rows high, y = -5 reads row
        // 2668.
        return bmp.getPixel(x, if (y < 0) bmp.height + y else y)
    }

    @Test fun themeSwitchRecoloursTheOpenScreenAndTheEditor() {
        File(Environment.getExternalStorageDirectory(), "d.txt").writeText("one")
        // Dark runs first, so the light pass checks that switching back recolours as well; toInt
        // keeps the low 32 bits, turning 0xFF1E1E1E into the negative Int that getPixel returns
        // for that colour.
        for ((theme, surface, content) in listOf(Triple("深色", 0xFF1E1E1E, 0xFFD4D4D4), Triple("浅色", 0xFFFAFAFA, 0xFF1F1F1F))) {
            rule.click("设置")
            rule.click(theme)
            assertEquals(surface.toInt(), pixel())
            back()
            rule.click("d.txt")
            // The top bar's corner, then the middle of its 编辑 icon.
            val edit = rule.onNodeWithContentDescription("编辑").fetchSemanticsNode().boundsInWindow.center
            // (5, 5) lies in the top bar's corner and must show the surface colour, while the
            // centre of the 编辑 icon must show the content colour.
            assertEquals(listOf(surface.toInt(), content.toInt()), listOf(pixel(5, 5), pixel(edit.x.toInt(), edit.y.toInt())))
            back()
        }
    }

    @Test fun editorUsesStoredFontTabWrapAndLineNumbers() {
        File(Environment.getExternalStorageDirectory(), "t.txt").writeText("\tx\nsecond")
        rule.click("设置")
        // Two presses of the first + and two of the second −, then a flip of the second switch;
        // after this the editor must draw the tab as two spaces, show no line number 1, and use 16
        // sp text.
        repeat(2) { rule.click("+", 0); rule.click("−", 1) }
        rule.onAllNodes(isToggleable())[1].performClick()
        back()
        rule.click("t.txt")
        rule.waitForText("  x")
        assertEquals(0, rule.onAllNodesWithText("1").fetchSemanticsNodes().size)
        val layout = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the row's laid-out text, and that text's style
        // gives the font size in use.
        rule.onNodeWithText("  x").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        assertEquals(16.sp, layout[0].layoutInput.style.fontSize)
        back()
        rule.click("设置")
        rule.onAllNodes(isToggleable())[0].performClick()
        back()
        rule.click("t.txt")
        // After the first switch is flipped, one node holds both lines and the trailing newline.
        rule.waitForText("  x\nsecond\n")
    }

    @Test fun aboutShowsInstalledVersionAndChangelogNewestFirst() {
        rule.click("关于")
        rule.waitForText("版本 1.2 · 修复 Android 15 闪退 · 升级技术栈")
        val top = { t: String -> rule.onNodeWithText(t, substring = true).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("v1.2 · 2026-09-01") < top("v1.0 · 2026-08-31 · 首个版本"))
    }

    @Test fun crashLogScreenShowsCopiesAndSharesTheLatestCrash() {
        rule.click("设置")
        rule.click("崩溃日志")
        // With no crash recorded, the screen shows its empty text; Back leaves it so it is opened
        // afresh after the record.
        rule.waitForText("暂无崩溃日志")
        back()
        CrashLog.record(rule.activity, Thread.currentThread(), IllegalStateException("boom-42"))
        rule.click("设置")
        rule.click("崩溃日志")
        rule.waitForText("boom-42")
        rule.click("复制")
        val clip = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copied text holds the exception as toString renders it, class name followed by the
        // message.
        assertTrue(clip.getItemAt(0).text.contains("IllegalStateException: boom-42"))
        rule.click("分享")
        // 分享 starts a chooser whose EXTRA_INTENT is the ACTION_SEND carrying the log text.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("boom-42"))
    }
}
