package com.meltavex.nas.client.album

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meltavex.nas.client.AppHarness
import com.meltavex.nas.client.waitForToast
import com.meltavex.nas.client.media.PhoneMedia
import com.meltavex.nas.client.back
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.nas.AlbumRecord
import stub.nas.NasPictures

/**
 * The album jobs (albums tab, an album's page and menu, location albums) and the shared space, from
 * the app's start logged in to the NAS stand-in.
 */
// tall enough for a second row of albums without scrolling
@Config(qualifiers = "w360dp-h900dp")
@RunWith(AndroidJUnit4::class)
class AlbumTest {
    @get:Rule
    val h = AppHarness()

    private val photo = "/share_alice/IMG_1.png"

    /** A photo in alice's space, an album "旅行" holding it when [inAlbum], then the albums tab. */
    private fun albumsTab(inAlbum: Boolean = true) {
        File(h.nas.root, photo).apply { parentFile.mkdirs() }.writeBytes(NasPictures.qrCode("one"))
        h.nas.state.albums.add(AlbumRecord(7, "旅行", "share_alice", if (inAlbum) mutableListOf(photo) else mutableListOf()))
        h.loggedIn()
        seen("今天")
        text("相册").performClick()
        seen("旅行")
        // the tab's page has slid in
        waitFor { text("分类相册").fetchSemanticsNode().boundsInRoot.let { it.left in 0f..20f && it.right > 0 } }
    }

    private fun text(t: String, last: Boolean = false): SemanticsNodeInteraction =
        h.compose.onAllNodesWithText(t).let { if (last) it[it.fetchSemanticsNodes().size - 1] else it[0] }

    /** Runs the app's clock (animations, effects) and main looper until condition holds. */
    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) {
                dump()
                throw AssertionError("not reached in $timeoutMs ms")
            }
            h.compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            h.retryFailedList()
            Thread.sleep(10)
        }
    }

    private fun seen(t: String) = waitFor { h.compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(t: String) = waitFor { h.compose.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty() }

    /** Types into the input dialog and confirms it. */
    private fun input(name: String) {
        seen("确定")
        h.compose.waitForIdle()
        // the dialog's input is an EditText
        if (name.isNotEmpty()) h.scenario!!.onActivity { editText(it.window.decorView)!!.setText(name) }
        h.compose.waitForIdle()
        text("确定", last = true).performClick()
    }

    private fun editText(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    /** Taps the tile an album's name is written under. */
    private fun tile(name: String) {
        val b = text(name).fetchSemanticsNode().boundsInRoot
        val tiles = h.compose.onAllNodes(hasClickAction())
        val i = tiles.fetchSemanticsNodes().indexOfFirst {
            val t = it.boundsInRoot
            t.bottom <= b.top + 1 && b.top - t.bottom < 20 && t.left <= b.left + 1 && t.right > b.left
        }
        tiles[i].performClick()
    }

    private fun dump() = h.compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(h.compose.onAllNodes(isRoot())[it].printToString()) }

    // The album list is the NAS's; an empty name is refused before anything is sent, a name makes
    // the album in the current space.
    @Test
    fun albumsTabListsTheNasAlbumsAndCreatesOneByName() {
        albumsTab()
        tile("新建相册")
        input("")
        h.waitForToast("相册名称为空")
        assertEquals(1, h.nas.state.albums.size)

        tile("新建相册")
        input("家人")
        seen("家人")
        h.waitForToast("添加成功")
        assertEquals(listOf("share_alice"), h.nas.state.albums.filter { it.name == "家人" }.map { it.space })
    }

    @Test
    fun opensAnAlbumWithItsPhotos() {
        albumsTab()
        tile("旅行")
        gone("分类相册")
        seen("今天")
    }

    // The location album lists a sub album for each place; a place opens with its photos.
    @Test
    fun opensTheLocationAlbumsAndAPlace() {
        h.nas.state.places[photo] = "杭州"
        albumsTab(inAlbum = false)
        text("地点").performClick()
        seen("杭州")
        tile("杭州")
        seen("今天")
    }

    /** Opens 旅行 and its menu from the top bar's button. */
    private fun albumMenu(inAlbum: Boolean = true) {
        albumsTab(inAlbum)
        tile("旅行")
        gone("分类相册")
        val buttons = h.compose.onAllNodes(hasClickAction())
        buttons[buttons.fetchSemanticsNodes().indexOfLast { it.boundsInRoot.run { top < 50 && right == 360f } }].performClick()
        seen("重命名")
    }

    @Test
    fun renamesAnAlbum() {
        albumMenu()
        text("重命名").performClick()
        input("远方")
        h.waitForToast("重命名成功")
        seen("远方")
        assertEquals(listOf("远方"), h.nas.state.albums.map { it.name })
    }

    // The album goes, its photos stay, and the page goes back to the albums tab.
    @Test
    fun deletesAnAlbum() {
        albumMenu()
        text("删除相册").performClick()
        seen("此操作仅删除相册，你的照片仍会保留在照片库")
        text("删除相册", last = true).performClick()
        h.waitForToast("删除成功")
        seen("分类相册")
        gone("旅行")
        assertEquals(0, h.nas.state.albums.size)
        assertEquals(true, File(h.nas.root, photo).isFile)
    }

    // A photo picked on the album's page (long press) leaves the album; the file stays on the NAS.
    @Test
    fun removesAPhotoFromAnAlbum() {
        albumsTab()
        tile("旅行")
        gone("分类相册")
        seen("今天")
        val day = text("今天").fetchSemanticsNode().boundsInRoot
        h.compose.onAllNodes(isRoot())[0].performTouchInput { longClick(Offset(day.left + 40f, day.bottom + 40f)) }
        seen("删除")
        text("删除").performClick()
        seen("确定删除")
        text("确定删除").performClick()
        h.waitForToast("删除成功")
        seen("未添加照片到相册")
        assertEquals(emptyList<String>(), h.nas.state.albums.single().paths)
        assertEquals(true, File(h.nas.root, photo).isFile)
    }

    @Test
    fun addsPhotosFromThePersonalSpace() {
        albumMenu(inAlbum = false)
        text("从“个人空间”选择").performClick()
        seen("最近项目")
        seen("今天")
        // the photo's check box: the square at its top right
        val under = text("今天").fetchSemanticsNode().boundsInRoot.bottom
        val boxes = h.compose.onAllNodes(hasClickAction())
        boxes[boxes.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.run { top >= under && width == height && width < 100 } }].performClick()
        text("确定").performClick()
        seen("旅行")
        seen("今天")
        assertEquals(listOf(photo), h.nas.state.albums.single().paths)
    }

    // A phone picture picked from its media store goes up to the NAS into the album; the albums
    // tab counts it once the upload is through.
    @Test
    fun addsPhotosFromThePhone() {
        shadowOf(h.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION)
        val added = LocalDateTime.of(2021, 5, 5, 12, 0).atZone(ZoneId.systemDefault()).toEpochSecond()
        PhoneMedia.fill(Files.createTempDirectory("phone").toFile(), 1, added)
        albumMenu(inAlbum = false)
        text("从本地设备上传").performClick()
        // the day's title picks its pictures
        seen("2021年5月5日")
        text("2021年5月5日").performClick()
        text("下一步").performClick()
        seen("上传至")
        text("上传").performClick()
        seen("未添加照片到相册")
        h.back()
        seen("1张照片")
        assertEquals(listOf("/share_alice/MobileBackup/LOCAL_0.png"), h.nas.state.albums.single().paths)
    }

    // Turned on in settings, the shared space is offered by the space selector and shows its photos.
    @Test
    fun sharedSpaceTurnedOnIsOfferedBySpaceSelector() {
        File(h.nas.root, "common_share/IMG_2.png").writeBytes(NasPictures.qrCode("two"))
        h.loggedIn()
        text("个人空间").performClick()
        seen("启用")
        text("启用").performClick()
        seen("启用共享空间")
        text("启用共享空间").performClick()
        seen("隐私保护提示")
        text("启用", last = true).performClick()
        gone("启用共享空间")
        gone("启用")
        text("共享空间").performClick()
        seen("今天")
        assertEquals(1, h.compose.onAllNodesWithText("共享空间").fetchSemanticsNodes().size)
    }
}
