package com.meltavex.nas.client

import android.os.Looper
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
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
