package com.meltavex.nas.client

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * In a JVM of its own: the scanner never closes its sockets (a scan that gave up keeps its socket
 * bound to the announcement port), and another scanning test after this one in the same JVM was
 * seen to miss the stand-in's announcements.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class DiscoveryRescanTest {
    @get:Rule
    val h = AppHarness(announce = true)

    // Without Wi-Fi a scan gives up; tapping the background scans again, which clears the devices
    // found before, and back on Wi-Fi the device is found again.
    @Test
    fun tappingTheBackgroundScansAgain() {
        h.launch()
        h.waitForText(h.nas.state.name)
        fun found() = h.compose.onAllNodesWithText(h.nas.state.name).fetchSemanticsNodes().isNotEmpty()
        h.leaveWifi()
        h.waitFor(15_000) { h.clickIcon(hasClickAction(), largest = true); !found() }
        h.joinWifi("127.0.0.5")
        h.waitFor(15_000) { h.clickIcon(hasClickAction(), largest = true); found() }
    }
}
