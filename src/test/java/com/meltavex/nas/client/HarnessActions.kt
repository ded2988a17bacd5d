package com.meltavex.nas.client

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// What a user does on the app's pages, for the job tests that start from AppHarness.

fun AppHarness.idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the page's animations (a page sliding in or out) run to their end. */
fun AppHarness.settle() {
    idle()
    compose.waitForIdle()
}

/** Clicks text as the harness does, once the page has settled, and lets the result settle. */
fun AppHarness.tap(text: String) {
    waitForText(text)
    settle()
    click(text)
    settle()
}

/** The clickable node chosen among those whose bounds pass [where], by [by] (largest wins). */
fun AppHarness.clickable(where: (Rect) -> Boolean, by: (Rect) -> Float): SemanticsNodeInteraction {
    val nodes = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
    val i = nodes.indices.filter { where(nodes[it].boundsInRoot) }.maxBy { by(nodes[it].boundsInRoot) }
    return compose.onAllNodes(hasClickAction())[i]
}

/** Taps the right-most clickable in the row of text (a top bar's action icon). */
fun AppHarness.tapRightOf(text: String) {
    waitForText(text)
    val y = compose.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.center.y
    clickable({ it.top <= y && it.bottom >= y }, { it.left }).performClick()
    idle()
}

fun AppHarness.waitForToast(text: String) = try {
    compose.waitUntil(10_000) { idle(); ShadowToast.getTextOfLatestToast() == text }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("toast \"$text\" not shown; the last was \"${ShadowToast.getTextOfLatestToast()}\"")
}

fun AppHarness.back() {
    scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    idle()
}

/** Logged in as the NAS's admin, on the Mine tab of the main page. */
fun AppHarness.onMineTab() {
    loggedIn()
    tap(AppHarness.MAIN_PAGE)
}

/**
 * Drags the verify screen's slider so its piece sits in the stand-in's gap (past 0.94 of the way,
 * to the end, where the slider snaps); a refused try gets a new picture. With [nearTheEnd], pictures
 * are passed over until the gap lies in the last stretch before that snap, and the try there must
 * be accepted.
 */
fun AppHarness.slidePuzzle(phone: String, nearTheEnd: Boolean = false) {
    val title = "拖动下方滑块完成拼图"
    var lastGap: Int? = null
    repeat(if (nearTheEnd) 150 else 8) {
        compose.waitUntil(10_000) { idle(); nas.verifyGap().let { it != null && it != lastGap } }
        compose.mainClock.advanceTimeBy(500)
        idle()
        val gap = nas.verifyGap()!!
        lastGap = gap
        val density = compose.density.density
        val root = compose.onAllNodes(isRoot())[0].fetchSemanticsNode().boundsInRoot
        val row = compose.onAllNodesWithText(title)[0].fetchSemanticsNode().boundsInRoot
        val barWidth = root.width - 32 * density
        val barY = row.center.y + 12 * density + 15 * density + barWidth / 1.68f + 10 * density + 17.5f * density
        val startX = 16 * density + 30 * density
        // the piece moves by 3/4 of the picture per slider fraction; the stand-in's picture is 336 wide
        val fraction = gap / (0.75f * 336)
        // the last stretch before the snap, too far from where the block once stopped short (0.82
        // of the way on a phone) for the stand-in's tolerance
        if (nearTheEnd && fraction !in 0.9f..0.94f) {
            // a new picture, once this one has loaded (a tap while it loads is ignored)
            compose.waitUntil(10_000) { tapRightOf(title); nas.verifyGap() != gap }
            return@repeat
        }
        val dx = if (fraction > 0.94f) barWidth else fraction * barWidth
        compose.onAllNodes(isRoot())[0].performTouchInput {
            down(Offset(startX, barY))
            moveBy(Offset(viewConfiguration.touchSlop + dx, 0f))
            up()
        }
        idle()
        if (runCatching { compose.waitUntil(5_000) { idle(); nas.smsCode(phone) != null } }.isSuccess) return
        check(!nearTheEnd) { "the piece near the end was not accepted" }
        tapRightOf(title)
    }
}
