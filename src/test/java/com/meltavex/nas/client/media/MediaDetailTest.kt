package com.meltavex.nas.client.media

import android.content.ContentUris
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
import android.media.MediaFormat
import android.provider.MediaStore
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.swipeLeft
import androidx.test.espresso.Espresso
import com.meltavex.nas.client.AppHarness
import com.meltavex.nas.client.waitForToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The detail page of a NAS file, opened from the timeline: info sheet, download, delete, pager, video. */
@RunWith(RobolectricTestRunner::class)
class MediaDetailTest {
    @get:Rule
    val h = AppHarness()

    private val day = "2023年11月14日"

    @Test
    fun downloadsAreCheckedAgainstTheNasMd5AndTheInfoSheetShowsTheFile() {
        val (first, second) = h.photos("share_alice", 2, LocalDateTime.of(2023, 11, 14, 12, 0))
        h.loggedIn()
        h.tapUnder(day)
        h.waitForText("1/2")

        h.tap("详情")
        h.waitForText("照片信息")
        h.waitForText("4 x 4")
        h.compose.onAllNodes(isRoot()).onLast().performTouchInput { click(Offset(5f, 5f)) }

        h.tap("下载")
        h.waitForToast("下载完成")
        // saved into the gallery: the first picture the phone's media store got
        val saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
        assertArrayEquals(first.readBytes(), h.app.contentResolver.openInputStream(saved)!!.use { it.readBytes() })

        // the second picture changes on the NAS after it was listed: its bytes no longer match
        // the md5 the listing gave, so the download is dropped
        val stamp = second.lastModified()
        h.nas.media.remoteFile(second)
        second.writeBytes(second.readBytes().also { it[it.size - 20] = (it[it.size - 20] + 1).toByte() })
        second.setLastModified(stamp)
        Espresso.pressBack()
        h.tapUnder(day, 1)
        h.waitForText("2/2")
        h.tap("下载")
        h.waitForToast("下载完成(0/1)")
        h.waitForRequest("GET /share_alice/DCIM/${second.name}")
    }

    @Test
    fun deleteFromTheDetailPageRemovesTheFileOnTheNas() {
        val (first) = h.photos("share_alice", 2, LocalDateTime.of(2023, 11, 14, 12, 0))
        h.loggedIn()
        h.tapUnder(day)
        h.waitForText("1/2")
        h.tap("删除")
        h.tap("确定删除")
        h.waitForToast("删除成功")
        h.waitForRequest("POST /user/media/delete")
        assertFalse(first.exists())
        h.waitForText("1/1")
    }

    @Test
    fun thePagerTurnsToTheNextFileUnlessZoomedIn() {
        val (first, second) = h.photos("share_alice", 2, LocalDateTime.of(2023, 11, 14, 12, 0))
        // the second picture is of another size, which its info sheet tells
        val stamp = second.lastModified()
        ImageIO.write(BufferedImage(6, 3, BufferedImage.TYPE_INT_RGB), "png", second)
        second.setLastModified(stamp)
        h.loggedIn()
        h.tapUnder(day)
        h.waitForText("1/2")
        h.pumpUntil { h.images.any { "$it".endsWith("/${first.name}") } }
        val page = h.compose.onAllNodes(isRoot())[0]
        fun doubleTap() {
            page.performTouchInput { doubleClick(center) }
            // the zoom's animation runs to its end
            h.compose.mainClock.advanceTimeBy(2000)
            h.compose.waitForIdle()
        }
        fun swipe() = page.performTouchInput { swipeLeft(right - 20f, left + 20f, 600) }
        // zoomed in, a swipe pans the picture; zoomed out again, it turns the page
        doubleTap()
        swipe()
        h.compose.waitForIdle()
        assertTrue(h.compose.onAllNodesWithText("2/2").fetchSemanticsNodes().isEmpty())
        doubleTap()
        swipe()
        h.waitForText("2/2")
        h.waitForRequest("GET /share_alice/DCIM/${second.name}")
        h.pumpUntil { h.images.any { "$it".endsWith("/${second.name}") } }
        h.tap("详情")
        h.waitForText("6 x 3")
    }

    @Test
    fun aVideoIsPlayedFromTheNas() {
        // Robolectric has no decoders: one for H.264 that hands its input on
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/avc") })
            .setColorFormats(intArrayOf(COLOR_FormatYUV420Flexible)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc").setCapabilities(caps).build())
        ShadowMediaCodec.addDecoder("test.avc", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        // a 2 s clip of four 16 x 16 H.264 frames
        val video = File(h.nas.root, "share_alice/DCIM/VID_20231114.mp4").apply {
            parentFile.mkdirs()
            writeBytes(MediaDetailTest::class.java.getResource("video.mp4")!!.readBytes())
            setLastModified(LocalDateTime.of(2023, 11, 14, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
        }
        h.loggedIn()
        h.tapUnder(day)
        h.waitForText("1/1")
        // the app's player asks the NAS for the file with the login's token
        h.waitForRequest("GET /share_alice/DCIM/${video.name}?token=")
        // once ready, the app's player surface shows: the screen hands its TextureView a surface, as drawing it does
        var texture: TextureView? = null
        fun find(v: View): TextureView? = v as? TextureView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        h.pumpUntil { h.scenario!!.onActivity { texture = find(it.window.decorView) }; texture != null }
        texture!!.run { surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), width, height) }
        // the frames are decoded: the picture takes the clip's square shape (16:9 while its size is unknown)
        h.pumpUntil { texture!!.width == texture!!.height }
        // and it plays to its end: the bar's time played reaches the clip's length
        h.pumpUntil { h.compose.onAllNodesWithText("00:02").fetchSemanticsNodes().size == 2 }
    }
}
