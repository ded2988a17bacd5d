/*
 * Opens the official group page from the Mine tab, waits for its QR picture to load from the NAS,
 * then saves it. The save is checked through Robolectric's content resolver shadow: exactly one
 * media store insert with the expected display name, and a non-empty stream at the inserted row.
 */
package com.meltavex.nas.client

import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithText
import com.meltavex.nas.client.media.pumpUntil
import com.meltavex.nas.client.media.waitForRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The official group page, from the Mine tab: its QR picture from the NAS, saved to the gallery. */
@RunWith(RobolectricTestRunner::class)
class OfficialGroupTest {
    @get:Rule
    val h = AppHarness()

    @Test
    fun theGroupQrComesFromTheNasAndIsSavedToTheGallery() {
        h.onMineTab()
        h.tap("官方群聊")
        h.waitForText("扫码加入官方交流群")
        // The page has to fetch the QR image from the NAS.
        h.waitForRequest("GET /wechat_group_qrcode_img")
        h.pumpUntil { h.compose.onAllNodesWithText("加载中…").fetchSemanticsNodes().isEmpty() }
        // Once loading ends, the failure text must not show.
        assertTrue(h.compose.onAllNodesWithText("二维码加载失败").fetchSemanticsNodes().isEmpty())

        h.tap("保存二维码")
        val resolver = h.app.contentResolver
        h.pumpUntil { shadowOf(resolver).insertStatements.isNotEmpty() }
        // single requires exactly one insert.
        val values = shadowOf(resolver).insertStatements.single().contentValues
        assertEquals("idle_cloud_official_wechat.jpg", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        // The saved row is read back by id 1 under the external images URI.
        val saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
        h.pumpUntil { resolver.openInputStream(saved)!!.use { it.readBytes().isNotEmpty() } }
    }
}
