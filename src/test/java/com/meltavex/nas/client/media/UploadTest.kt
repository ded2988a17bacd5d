package com.meltavex.nas.client.media

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import com.meltavex.nas.client.AppHarness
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
    fun plusOpensThePhonePicturesFromItsMediaStore() {
        phone(2)
        h.photos("share_alice", 1, LocalDateTime.of(2023, 11, 14, 12, 0))
        h.loggedIn()
        // "+" at the top bar's end
        h.compose.onNode(hasClickAction() and SemanticsMatcher("the top bar's end") {
            it.boundsInRoot.top == 0f && it.boundsInRoot.bottom <= 50f && it.boundsInRoot.left >= 260f
        }).performClick()
        // the pick page lists the phone's pictures by album, scanned from its media store;
        // choosing and sending them (下一步 -> 上传至 -> 上传) is not reached under the test yet
        h.pumpUntil {
            h.compose.onAllNodesWithText("下一步").fetchSemanticsNodes().isNotEmpty() &&
                h.compose.onAllNodesWithText("最近项目").fetchSemanticsNodes().isNotEmpty()
        }
    }
}
