package com.meltavex.nas.client.media

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import com.meltavex.nas.client.AppHarness
import java.time.LocalDateTime
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main page from the app's start: its tabs, the device switch, the timeline and the spaces. */
@RunWith(RobolectricTestRunner::class)
class MediaBrowseTest {
    @get:Rule
    val h = AppHarness()

    @Test
    fun tabsSwitchAndTheTitleLeadsToTheDeviceList() {
        h.loggedIn()
        h.compose.onNodeWithText(AppHarness.MAIN_PAGE).performClick()
        h.waitForText("成员管理")
        h.compose.onNodeWithText("照片").performClick()
        h.waitForText("个人空间")
        h.compose.onNodeWithText("NAS-", substring = true).performClick()
        h.waitForText(AppHarness.DEVICE_LIST)
    }

    @Test
    fun timelineIsPagedByFiftyGroupedAndRefreshed() {
        h.photos("share_alice", 55, LocalDateTime.of(2023, 11, 14, 12, 0))
        h.photos("share_alice", 5, LocalDateTime.of(2022, 3, 1, 12, 0))
        h.loggedIn()
        h.waitForText("2023年11月14日")
        // the day grid's tiles draw their pictures, fetched from the stand-in
        h.waitForRequest("GET /share_alice/DCIM/IMG_2023-11-14_0.png?thumbnail=1")
        h.pumpUntil { h.images.any { "IMG_2023-11-14_0.png?thumbnail=1" in "$it" } }
        h.waitForRequest("/user/media?", "space=%2Fshare_alice", "page=0", "page_size=50")
        // the second page holds the rest, asked for when the list is scrolled near its end
        h.waitForRequest("/user/media?", "page=1", "page_size=50")
        repeat(8) {
            if (h.compose.onAllNodesWithText("2022年3月1日").fetchSemanticsNodes().isEmpty()) {
                h.compose.onAllNodes(hasScrollToIndexAction())[0].performTouchInput { swipeUp() }
                h.compose.waitForIdle()
            }
        }
        h.waitForText("2022年3月1日")

        val shown = h.images.size
        h.tap("月")
        h.waitForRequest("group_type=")
        // the month list opens at the day list's scroll position: back to its top, as a user would
        h.pumpUntil {
            h.compose.onAllNodesWithText("55张照片").fetchSemanticsNodes().isNotEmpty().also { seen ->
                if (!seen) h.compose.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().firstOrNull()
                    ?.config?.getOrNull(SemanticsActions.ScrollToIndex)?.action?.invoke(0)
            }
        }
        // each month under its heading, its cover drawn
        h.waitForExactText("2023年 11月")
        h.waitForExactText("2022年 3月")
        h.pumpUntil { h.images.drop(shown).any { "IMG_2023-11-14_0.png?thumbnail=1" in "$it" } }
        h.tap("年")
        h.waitForExactText("2022年")

        h.photos("share_alice", 1, LocalDateTime.of(2021, 6, 1, 12, 0))
        // pulled down from the top of the list
        h.compose.onAllNodes(isRoot())[0].performTouchInput { swipeDown(startY = 160f, endY = height - 10f, durationMillis = 600) }
        h.pumpUntil { h.nas.requests.count { "group_type=3" in it } == 2 }
        // the new year comes last, below the fold
        repeat(4) {
            if (h.compose.onAllNodesWithText("2021年").fetchSemanticsNodes().isEmpty()) {
                h.compose.onAllNodes(isRoot())[0].performTouchInput { swipeUp(startY = height - 80f, endY = 160f) }
                h.compose.waitForIdle()
            }
        }
        h.waitForExactText("2021年")
    }
}
