/*
 * Shows that Modifier.click, by default, drops taps while its suspending handler is still running.
 * With blocking = false, every tap starts a new handler.
 */
package com.telvevel.base.ui.widget

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ClickTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun clickIgnoresTapsWhileItsHandlerRunsUnlessNotBlocking() {
        // The gate is not completed until the end, so each handler stays suspended in gate.await()
        // after it bumps its counter.
        val gate = CompletableDeferred<Unit>()
        var guarded = 0
        var free = 0
        rule.setContent {
            Column {
                Text("guarded", Modifier.click { guarded++; gate.await() })
                Text("free", Modifier.click(blocking = false) { free++; gate.await() })
            }
        }
        repeat(2) {
            rule.onNodeWithText("guarded").performClick()
            rule.onNodeWithText("free").performClick()
        }
        rule.waitForIdle()
        // Each text was tapped twice. The guarded handler started once, because its first run was
        // still suspended, while the free one started twice.
        assertEquals(1, guarded)
        assertEquals(2, free)

        // Completing the gate ends the running handlers, so the guarded text accepts taps again
        // and the third tap counts.
        gate.complete(Unit)
        rule.waitForIdle()
        rule.onNodeWithText("guarded").performClick()
        rule.waitForIdle()
        assertEquals(2, guarded)
    }
}
