package com.meltavex.nas.client.media

import android.Manifest
import androidx.compose.ui.test.onAllNodesWithText
import com.google.gson.Gson
import com.meltavex.nas.client.AppHarness
import com.telvevel.base.di.AppComponentModule
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.data.repository.NasSettingRepositoryImpl
import com.telvevel.client.base.di.AppModule
import com.telvevel.client.base.domain.model.NasSetting
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The upload queue: a backup the NAS refuses shows as failed there, and its retry sends it. */
@RunWith(RobolectricTestRunner::class)
class UploadQueueTest {
    @get:Rule
    val h = AppHarness()

    private val added = LocalDateTime.of(2021, 5, 5, 12, 0).atZone(ZoneId.systemDefault()).toEpochSecond()

    /** Auto backup on for the saved login, of what the phone got after [sinceSeconds]. */
    private fun backupOn(sinceSeconds: Long) = runBlocking {
        val holder = DeviceAPHolder(h.app, AppComponentModule().provideSp(h.app), Gson()).apply { init() }
        val account = holder.currentAccount!!
        val db = AppModule().provideUserDataBase(h.app, holder)
        NasSettingRepositoryImpl(db).updateNasSetting(
            NasSetting(account.deviceId, account.account, autoBackup = true, autoBackupRuleTime = sinceSeconds * 1000, spacePath = "share_alice")
        )
        db.close()
    }

    /** The app started with one new phone picture to back up, its upload held at the NAS until the latch opens. */
    private fun heldBackup(): Pair<PhoneMedia.Picture, CountDownLatch> {
        shadowOf(h.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION)
        val (photo) = PhoneMedia.fill(Files.createTempDirectory("phone").toFile(), 1, added)
        h.seedLogin()
        backupOn(added - 60)
        val hold = CountDownLatch(1)
        h.nas.holdUploads = hold
        h.launch()
        return photo to hold
    }

    @Test
    fun aRefusedUploadShowsAsFailedAndIsSentOnRetry() {
        h.nas.refuseUploads = true
        val (photo, hold) = heldBackup()
        // entering the main page backs the new picture up; its bar leads to the queue
        h.click("正在备份 · 剩余1项")
        h.waitForText("上传队列(1)")
        h.waitForText("上传中")
        hold.countDown()
        h.waitForText("上传失败")
        h.nas.refuseUploads = false
        h.click("重试")
        val sent = File(h.nas.root, "share_alice/MobileBackup/LOCAL_0.png")
        // done: nothing left in the queue, the picture at the NAS
        h.pumpUntil {
            listOf("上传失败", "上传中", "重试").all { h.compose.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty() } &&
                sent.isFile && sent.readBytes().contentEquals(photo.file.readBytes())
        }
    }

    @Test
    fun pushingUploadDuringABackupDoesNotCountTheBackupsFileAsFailed() {
        val (photo, hold) = heldBackup()
        h.waitForText("正在备份 · 剩余1项")
        // the same picture sent from "+" while the backup's upload is held: the backup stops for it
        h.tapPlus()
        h.waitForExactText("最近项目")
        h.waitForText("2021年5月5日")
        h.tap("全选")
        h.tap("下一步")
        h.tap("上传")
        h.waitForText("正在备份")
        hold.countDown()
        val sent = File(h.nas.root, "share_alice/MobileBackup/LOCAL_0.png")
        h.pumpUntil {
            h.compose.onAllNodesWithText("正在备份", substring = true).fetchSemanticsNodes().isEmpty() &&
                sent.isFile && sent.readBytes().contentEquals(photo.file.readBytes())
        }
        assertTrue(h.compose.onAllNodesWithText("失败", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
