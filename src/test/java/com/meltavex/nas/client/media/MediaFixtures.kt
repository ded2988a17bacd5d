package com.meltavex.nas.client.media

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.meltavex.nas.client.AppHarness
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

/** Pictures of one day (noon, local time) put into a space of the stand-in. */
fun AppHarness.photos(space: String, count: Int, date: LocalDateTime, folder: String = "DCIM"): List<File> {
    val dir = File(nas.root, "$space/$folder").apply { mkdirs() }
    val time = date.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    return (0 until count).map { i ->
        File(dir, "IMG_${date.toLocalDate()}_$i.png").apply {
            ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, i) }, "png", this)
            setLastModified(time - i * 1000L)
        }
    }
}

/**
 * Pumps the main looper until [done] holds (the app talks to the stand-in on IO threads); its clock
 * moves on as it goes, so delays on the main thread run out.
 */
fun AppHarness.pumpUntil(timeoutMs: Long = 10_000, done: () -> Boolean) = compose.waitUntil(timeoutMs) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    retryFailedList()
    done()
}

/** Waits for a node whose whole text is [text]. */
fun AppHarness.waitForExactText(text: String, timeoutMs: Long = 10_000) = pumpUntil(timeoutMs) {
    compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
}

/** Waits until the stand-in has served a request that has all of [parts]. */
fun AppHarness.waitForRequest(vararg parts: String, timeoutMs: Long = 10_000) = pumpUntil(timeoutMs) {
    nas.requests.any { r -> parts.all { it in r } }
}

/** Taps "+" at the main page's top bar end, which opens the pick page. */
fun AppHarness.tapPlus() {
    compose.onNode(hasClickAction() and SemanticsMatcher("the top bar's end") {
        it.boundsInRoot.top == 0f && it.boundsInRoot.bottom <= 50f && it.boundsInRoot.left >= 260f
    }).performClick()
}

/** Taps the first node with the text [text] once it shows. */
fun AppHarness.tap(text: String, substring: Boolean = false) {
    pumpUntil { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    compose.onAllNodesWithText(text, substring).onFirst().performClick()
    compose.waitForIdle()
}

/** Taps the grid's picture [index] of the first row under the day title [day] (pictures carry no text). */
fun AppHarness.tapUnder(day: String, index: Int = 0, long: Boolean = false) {
    waitForText(day)
    val title = compose.onAllNodesWithText(day).onFirst().fetchSemanticsNode().boundsInRoot
    compose.onAllNodes(isRoot())[0].performTouchInput {
        val at = Offset(title.left + 40f + index * title.width / 3, title.bottom + 40f)
        if (long) longClick(at) else click(at)
    }
    compose.waitForIdle()
}

