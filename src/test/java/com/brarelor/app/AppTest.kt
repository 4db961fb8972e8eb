package com.brarelor.app

import android.net.Uri
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import com.brarelor.app.data.AppSettings
import com.brarelor.app.data.FileLoader
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val storage get() = Environment.getExternalStorageDirectory()

    @Test fun startsAtHome() {
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is BrareLorApp)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(BrareLorApp::class.java.name))
        for (entry in listOf("系统文档", "文件浏览", "最近文件", "设置", "帮助", "关于")) rule.onNodeWithText(entry).assertIsDisplayed()
        val shown = rule.onRoot().fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.joinToString(" | ")
        }
        println("Home shows: $shown")
    }

    @Test fun backReturnsHomeThenCloses() {
        rule.click("设置")
        rule.click("关于")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("崩溃日志")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForText("系统文档")
        assertTrue(!rule.activity.isFinishing)
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(rule.activity.isFinishing)
    }

    @Test fun browsesIntoFolderOpensFileAndRecordsIt() {
        File(storage, "docs").mkdirs()
        File(storage, "docs/note.txt").writeText("hello from note")
        File(storage, "top.txt").writeText("top")
        rule.refreshHome()
        rule.click("docs/")
        rule.click("上一级")
        rule.click("docs/")
        rule.click("note.txt")
        rule.waitForText("hello from note")
        rule.onAllNodesWithText("note.txt")[1].assertIsDisplayed()
        assertEquals(File(storage, "docs/note.txt").path, AppSettings.recent(rule.activity).first().path)
    }

    @Test fun anEmptyFileLoadsEmpty() {
        val empty = File(storage, "empty.txt").apply { writeText("") }
        assertEquals(0, FileLoader.load(rule.activity, empty, empty.name)!!.bytes.size)
    }

    @Test fun recentEntryReopensItsFile() {
        val f = File(storage, "old.md").apply { writeText("# old notes") }
        AppSettings.addRecent(rule.activity, AppSettings.RecentEntry(f.name, f.path, null, null))
        rule.click("最近文件")
        rule.click("old.md")
        rule.waitForText("# old notes")
    }

    @Test fun pickedDocumentOpensUnderItsDisplayName() {
        File(docsProvider(), "picked.json").writeText("{\"a\": 1}")
        rule.click("系统文档")
        pick(rule.activity, Uri.parse("content://docs/picked.json"))
        rule.waitForText("{\"a\": 1}")
        rule.onAllNodesWithText("picked.json")[0].assertIsDisplayed()
        assertEquals("content://docs/picked.json", AppSettings.recent(rule.activity).first().uri)
    }
}
