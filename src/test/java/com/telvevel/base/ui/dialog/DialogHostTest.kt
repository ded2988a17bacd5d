/*
 * Checks the Compose dialog host on a bare activity. A coroutine that calls a dialog's show method
 * suspends until the dialog answers, then resumes with the chosen value, or with null when the
 * dialog closes without one. Each result is appended to a list, so the order of answers can be
 * asserted. The last test covers the loading dialog, which wraps a suspending request.
 */
package com.telvevel.base.ui.dialog

import androidx.activity.ComponentActivity
import androidx.compose.material.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.meltavex.nas.client.ui.dialog.DeviceOfflineDialog
import com.meltavex.nas.client.ui.dialog.PickPicDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DialogHostTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun dialogAnswersItsSuspendedCallerThroughTheHost() {
        ComposeDialogs.registerDialog(DeviceOfflineDialog::class.java)
        rule.setContent { Text("page") }
        // The dialog is looked up by type in the activity's dialog list, and single() fails unless
        // exactly one instance is listed.
        val dialog = rule.activity.getDialogs().allDialogs.filterIsInstance<DeviceOfflineDialog>().single()
        val answers = mutableListOf<Boolean?>()
        // The caller is launched from runOnUiThread on Dispatchers.Main, so the call that shows
        // the dialog runs on the UI thread. The answers list grows only when a show call returns.
        val scope = CoroutineScope(Dispatchers.Main)
        rule.runOnUiThread { scope.launch { answers += dialog.showForResult(false) } }

        // a centred dialog keeps the back press
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // The back press neither finished the activity nor closed the dialog, so its button can
        // still be clicked.
        assertFalse(rule.activity.isFinishing)
        rule.onNodeWithText("重试连接").performClick()
        rule.waitForIdle()
        // The retry button answered true, and the dialog closed after it.
        assertEquals(listOf<Boolean?>(true), answers)
        rule.onNodeWithText("重试连接").assertDoesNotExist()

        // closed without a result, the caller gets null
        rule.runOnUiThread { scope.launch { answers += (dialog.showForResult() as Boolean?) } }
        // The second show brings the dialog back. Dismiss then closes it with no chosen value, so
        // the suspended caller appends null after the earlier true.
        rule.onNodeWithText("重试连接").assertExists()
        rule.runOnUiThread { dialog.dismiss() }
        rule.waitForIdle()
        assertEquals(listOf(true, null), answers)
    }

    @Test
    fun bottomDialogAnswersTheTappedItemAndBackClosesItWithNull() {
        ComposeDialogs.registerDialog(PickPicDialog::class.java)
        rule.setContent { Text("page") }
        val dialog = rule.activity.dialogs.allDialogs.filterIsInstance<PickPicDialog>().single()
        val answers = mutableListOf<PickPicDialog.Item?>()
        val scope = CoroutineScope(Dispatchers.Main)
        rule.runOnUiThread { scope.launch { answers += dialog.show("上传头像") } }
        rule.onNodeWithText("拍照上传").performClick()
        rule.waitForIdle()

        // A second show, closed this time by a back press; the cast lets the list take the null it
        // returns.
        rule.runOnUiThread { scope.launch { answers += (dialog.show("上传头像") as PickPicDialog.Item?) } }
        rule.onNodeWithText("拍照上传").assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        // The first show answered with the tapped item, PHOTO, and the second with null from the
        // back press.
        assertEquals(listOf(PickPicDialog.Item.PHOTO, null), answers)
        rule.onNodeWithText("拍照上传").assertDoesNotExist()
    }

    @Test
    fun loadingDialogShowsWhileTheRequestRunsAndRethrowsItsFailure() = runBlocking {
        // Nothing is registered here, yet the test expects the host to list exactly one
        // LoadingDialog.
        val loading = rule.activity.dialogs.allDialogs.filterIsInstance<LoadingDialog>().single()
        // startRequest returns the block's value, 3, and the block sees the dialog as visible
        // while it runs.
        assertEquals(3, loading.startRequest { assertTrue(loading.visible); 3 })
        val failure = runCatching { loading.startRequest<Unit> { throw IOException("offline") } }.exceptionOrNull()
        assertTrue(failure is IOException)
        // The block's IOException comes out of startRequest as the same type, and the dialog is
        // hidden again afterwards.
        assertFalse(loading.visible)
    }
}
