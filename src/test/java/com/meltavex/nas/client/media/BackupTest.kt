package com.meltavex.nas.client.media

import android.Manifest
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import com.meltavex.nas.client.AppHarness
import com.meltavex.nas.client.waitForToast
import com.meltavex.nas.client.back
import com.meltavex.nas.client.onMineTab
import com.telvevel.base.di.AppComponentModule
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The phone's pictures backed up to the NAS by themselves once auto backup is turned on. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule
    val h = AppHarness()

    private val added = LocalDateTime.of(2021, 5, 5, 12, 0).atZone(ZoneId.systemDefault()).toEpochSecond()

    @Test
    fun turningBackupOnSendsThePhonePicturesToTheChosenFolderButNotVideosWhenImagesOnly() {
        val dir = Files.createTempDirectory("phone").toFile()
        val (photo) = PhoneMedia.fill(dir, 1, added)
        PhoneMedia.pictures += PhoneMedia.Picture(9, File(dir, "CLIP.mp4").apply { writeBytes(ByteArray(300)) }, added, "video/mp4")
        File(h.nas.root, "share_alice/Trip").mkdirs()
        h.onMineTab()
        h.tap("相片备份")
        h.click("启用")
        h.waitForToast("启用成功")
        h.tap("相片备份")
        // each change saves a copy of the setting shown, so the next waits for the last to show
        h.waitForText("停用")
        h.compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        h.pumpUntil { h.compose.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
        // the destination: a folder of the personal space chosen in the picker
        h.click("MobileBackup")
        h.click("自定义")
        h.tap("Trip")
        h.waitForText("此文件夹内暂无项目")
        h.tap("完成")
        h.pumpUntil {
            h.compose.onAllNodesWithText("此文件夹内暂无项目").fetchSemanticsNodes().isEmpty() &&
                h.compose.onAllNodesWithText("Trip").fetchSemanticsNodes().isNotEmpty()
        }
        h.back()
        // the destination's space and path, one slash between
        h.waitForText("个人空间/Trip")
        // asked before the phone's pictures may be read, the backup doesn't stay running, so it
        // starts once they may
        h.click("备份所有照片")
        val pause = System.currentTimeMillis() + 2_000
        h.pumpUntil { System.currentTimeMillis() > pause }
        shadowOf(h.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION)
        h.click("备份所有照片")
        val sent = File(h.nas.root, "share_alice/Trip/LOCAL_0.png")
        h.pumpUntil { sent.isFile && sent.length() == photo.file.length() }
        assertArrayEquals(photo.file.readBytes(), sent.readBytes())
        // all sent (a full backup then keeps its time), and the video was not among them
        h.pumpUntil { AppComponentModule().provideSp(h.app).contains("KEY_LAST_MEDIA_ASYNC_TIME_alice") }
        assertFalse(h.nas.requests.any { "CLIP" in it })
    }
}
