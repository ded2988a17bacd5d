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
    fun picturesPickedWithPlusAreUploadedIntoTheChosenFolder() {
        val pictures = phone(2)
        h.loggedIn()
        // "+" at the top bar's end
        h.compose.onNode(hasClickAction() and SemanticsMatcher("the top bar's end") {
            it.boundsInRoot.top == 0f && it.boundsInRoot.bottom <= 50f && it.boundsInRoot.left >= 260f
        }).performClick()
        // the pick page lists the phone's pictures (its media store); with none picked it stays
        h.waitForExactText("最近项目")
        h.tap("下一步")
        h.toast("请选中需要上传的图片/视频")
        // the day's title picks its pictures, then the folder is chosen and they go up
        h.tap("2021年5月5日")
        h.tap("下一步")
        h.tap("MobileBackup")
        h.tap("上传")
        // back on the main page, which lists them under their day; each is at the stand-in, whole
        h.waitForText("2021年5月5日", 20_000)
        val folder = File(h.nas.root, "share_alice/MobileBackup")
        h.pumpUntil {
            pictures.all { p -> File(folder, p.file.name).let { it.isFile && it.readBytes().contentEquals(p.file.readBytes()) } }
        }
    }
}
