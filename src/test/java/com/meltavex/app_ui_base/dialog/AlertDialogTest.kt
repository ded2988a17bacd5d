/*
 * Checks, under Robolectric with a Compose host, that the registered AlertDialog resolves
 * showDeleteRemoteFile to 1 when "确定删除" is clicked and to 0 when "取消" is clicked, in that order.
 */
package com.meltavex.app_ui_base.dialog

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.meltavex.nas.client.ui.dialog.showDeleteRemoteFile
import com.telvevel.base.ui.dialog.ComposeDialogs
import com.telvevel.base.ui.dialog.getDialogs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AlertDialogTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun alertDialogAnswersConfirmWithOneAndTheOptionButtonWithZero() {
        // single() fails unless the composed host built exactly one AlertDialog from this
        // registration, so registering must come before setContent.
        ComposeDialogs.registerDialog(AlertDialog::class.java)
        rule.setContent { DialogHost() }
        val dialog = rule.activity.getDialogs().allDialogs.filterIsInstance<AlertDialog>().single()
        val answers = mutableListOf<Int>()
        val scope = CoroutineScope(Dispatchers.Main)

        // The call suspends until a button is clicked, so it runs in a coroutine launched on the
        // main dispatcher and appends its answer only after the click.
        rule.runOnUiThread { scope.launch { answers += dialog.showDeleteRemoteFile() } }
        rule.onNodeWithText("确定删除").performClick()
        rule.waitForIdle()
        // The dialog must have closed before the same instance is shown a second time.
        rule.onNodeWithText("确定删除").assertDoesNotExist()

        rule.runOnUiThread { scope.launch { answers += dialog.showDeleteRemoteFile() } }
        rule.onNodeWithText("取消").performClick()
        rule.waitForIdle()

        assertEquals(listOf(1, 0), answers)
    }
}
