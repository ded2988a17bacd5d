package com.meltavex.nas.client.album

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meltavex.nas.client.AppHarness
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stub.nas.AlbumRecord
import stub.nas.NasPictures

/** The albums tab and an album's page, from the app's start logged in to the NAS stand-in. */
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
        // the privacy guide shows over the main page until it is agreed to
        if (h.compose.onAllNodesWithText("同意").fetchSemanticsNodes().isNotEmpty()) text("同意").performClick()
        h.waitForText("今天")
        text("相册").performClick()
        h.waitForText("旅行")
    }

    private fun text(t: String, last: Boolean = false): SemanticsNodeInteraction =
        h.compose.onAllNodesWithText(t).let { if (last) it[it.fetchSemanticsNodes().size - 1] else it[0] }

    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) = h.compose.waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun gone(t: String) = waitFor { h.compose.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty() }

    private fun toast(t: String) = waitFor { ShadowToast.getTextOfLatestToast() == t }

    /** Types into the input dialog and confirms it. */
    private fun input(name: String) {
        h.waitForText("确定")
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
        toast("相册名称为空")
        assertEquals(1, h.nas.state.albums.size)

        tile("新建相册")
        input("家人")
        h.waitForText("家人")
        toast("添加成功")
        assertEquals(listOf("share_alice"), h.nas.state.albums.filter { it.name == "家人" }.map { it.space })
    }

    @Test
    fun opensAnAlbumWithItsPhotos() {
        albumsTab()
        tile("旅行")
        gone("分类相册")
        h.waitForText("今天")
        dump()
    }

    // The location album lists a sub album for each place; a place opens with its photos.
    @Test
    fun opensTheLocationAlbumsAndAPlace() {
        h.nas.state.places[photo] = "杭州"
        albumsTab(inAlbum = false)
        text("地点").performClick()
        h.waitForText("杭州")
        dump()
        tile("杭州")
        h.waitForText("今天")
        dump()
    }
}
