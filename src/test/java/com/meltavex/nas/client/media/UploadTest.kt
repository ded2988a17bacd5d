package com.meltavex.nas.client.media

import android.Manifest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.meltavex.nas.client.AppHarness
import com.meltavex.nas.client.waitForToast
import com.meltavex.nas.client.settle
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Phone pictures to send to the NAS, picked by hand with "+". */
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
    fun picturesPickedWithPlusAreUploadedIntoAFolderChosenInThePicker() {
        val pictures = phone(2)
        val folder = File(h.nas.root, "share_alice/Trip").apply { mkdirs() }
        // a listing, not the empty page, to pull down at the end
        h.photos("share_alice", 1, LocalDateTime.of(2023, 11, 14, 12, 0))
        h.loggedIn()
        h.tapPlus()
        // the pick page lists the phone's pictures (its media store); with none picked 下一步 only hints
        h.waitForExactText("最近项目")
        // the phone's only album lists its pictures as well
        h.click("最近项目")
        h.click("Camera（2）")
        h.waitForText("2021年5月5日")
        h.tap("下一步")
        h.waitForToast("请选中需要上传的图片/视频")
        // all picked at the bottom bar; the folder picker hands back the one gone into; up they go
        h.tap("全选")
        h.tap("下一步")
        h.tap("选择其他文件夹")
        h.tap("Trip")
        h.waitForText("此文件夹内暂无项目")
        h.tap("完成")
        // listed back on the upload page as a folder of the personal space, one slash between
        h.pumpUntil { h.compose.onAllNodes(hasText("Trip") and hasText("个人空间/Trip")).fetchSemanticsNodes().isNotEmpty() }
        h.tap("上传")
        // each goes to the stand-in, whole
        h.pumpUntil {
            pictures.all { p -> File(folder, p.file.name).let { it.isFile && it.readBytes().contentEquals(p.file.readBytes()) } }
        }
        // and is listed on the main page under its day, once pulled down (the refetch on the
        // upload's end is lost when the main page's backup check overwrites its state first)
        h.waitForMainPage()
        h.settle()
        h.compose.onAllNodes(isRoot())[0].performTouchInput { swipeDown(startY = 160f, endY = height - 10f, durationMillis = 600) }
        h.waitForText("2021年5月5日")
    }
}
