package com.meltavex.nas.client.media

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performClick
import com.meltavex.nas.client.AppHarness
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Phone pictures sent to the NAS: picked by hand with "+", and by the automatic backup. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule
    val h = AppHarness()

    private val added = LocalDateTime.of(2021, 5, 5, 12, 0).atZone(ZoneId.systemDefault()).toEpochSecond()

    private fun phone(count: Int): List<PhoneMedia.Picture> {
        shadowOf(h.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION)
        return PhoneMedia.fill(Files.createTempDirectory("phone").toFile(), count, added)
    }

    @Test
    fun pickedPhonePicturesAreUploadedToTheChosenFolderAndListed() {
        val pictures = phone(2)
        h.photos("share_alice", 1, LocalDateTime.of(2023, 11, 14, 12, 0))
        h.mainPage()
        // "+" at the top bar's end
        h.compose.onNode(hasClickAction() and SemanticsMatcher("the top bar's end") {
            it.boundsInRoot.top == 0f && it.boundsInRoot.right == it.layoutInfo.coordinates.size.width.toFloat() +
                it.boundsInRoot.left && it.boundsInRoot.left > 200f
        }).performClick()
        h.tap("下一步")
        h.toast("请选中需要上传的图片/视频")
        h.tap("全选")
        h.waitForText("已选中 2 项")
        h.tap("下一步")
        h.waitForText("上传至")
        h.tap("上传")
        h.waitForRequest("PUT /share_alice/")
        h.waitForText("2021年5月5日")
        val uploaded = h.nas.root.walkTopDown().filter { it.name.startsWith("LOCAL_0") }.toList()
        assertArrayEquals(pictures[0].file.readBytes(), uploaded.single().readBytes())
    }
}
