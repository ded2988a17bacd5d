package com.meltavex.nas.client.media

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import com.meltavex.nas.client.AppHarness
import com.meltavex.nas.client.waitForToast
import java.io.File
import java.time.LocalDateTime
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NAS files picked on the grid (long press): deleted, or moved into a folder chosen in the picker. */
@RunWith(RobolectricTestRunner::class)
class MediaEditTest {
    @get:Rule
    val h = AppHarness()

    private val day = "2023年11月14日"

    @Test
    fun pickedFilesAreDeletedFromTheNas() {
        val (first, second) = h.photos("share_alice", 2, LocalDateTime.of(2023, 11, 14, 12, 0))
        h.loggedIn()
        h.tapUnder(day, long = true)
        h.tap("删除")
        h.tap("确定删除")
        h.waitForToast("删除成功")
        h.waitForRequest("POST /user/media/delete")
        assertFalse(first.exists())
        assertTrue(second.exists())
    }

    @Test
    fun pickedFilesMoveIntoAFolderMadeInThePicker() {
        val (first) = h.photos("share_alice", 2, LocalDateTime.of(2023, 11, 14, 12, 0))
        File(h.nas.root, "share_alice/Trip").mkdirs()
        h.loggedIn()
        h.tapUnder(day, long = true)
        h.tap("移动")
        h.waitForText("移动至")
        h.tap("选择其他文件夹")
        // the picker lists the space's folders (PROPFIND), goes into one, makes a folder in it
        // (the bottom bar's one control) and hands its path back
        h.tap("Trip")
        h.waitForText("此文件夹内暂无项目")
        h.compose.onNode(hasClickAction() and SemanticsMatcher("at the bottom start") {
            it.boundsInRoot.left == 0f && it.boundsInRoot.top > 380f
        }).performSemanticsAction(SemanticsActions.OnClick)
        h.type("新建文件夹", "Day1")
        h.tap("新建")
        h.waitForRequest("MKCOL /share_alice/Trip/", "Day1")
        h.waitForText("Day1")
        assertTrue(File(h.nas.root, "share_alice/Trip/Day1").isDirectory)
        h.tap("完成")
        // back on the move page with the folder handed back and chosen
        h.waitForText("Trip")
        h.tap("移动")
        h.waitForToast("移动成功")
        h.waitForRequest("POST /file/path")
        assertTrue(File(h.nas.root, "share_alice/Trip/${first.name}").exists())
        assertFalse(first.exists())
    }
}
