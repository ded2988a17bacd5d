package com.telvevel.base.ui.dialog

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telvevel.base.ui.widget.click
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException
import kotlin.coroutines.suspendCoroutine

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DialogHostTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    class AnswerDialog : BaseDialog<Int>() {
        @Composable
        override fun BoxScope.DialogContent() {
            Text("seven", Modifier.align(Alignment.Center).click { dismissByResult(7) })
        }

        suspend fun ask(): Int = suspendCoroutine { showWithContinuation(it) }
    }

    @Test
    fun dialogAnswersItsSuspendedCallerThroughTheHost() {
        ComposeDialogs.registerDialog(AnswerDialog::class.java)
        rule.setContent { Text("page") }
        val dialog = rule.activity.getDialogs().allDialogs.filterIsInstance<AnswerDialog>().single()
        assertSame(dialog, getDialogs(rule.activity).allDialogs.filterIsInstance<AnswerDialog>().single())
        val answers = mutableListOf<Int?>()
        val scope = CoroutineScope(Dispatchers.Main)
        rule.runOnUiThread { scope.launch { answers += dialog.ask() } }

        rule.onNodeWithText("seven").performClick()
        rule.waitForIdle()
        assertEquals(listOf<Int?>(7), answers)
        rule.onNodeWithText("seven").assertDoesNotExist()

        // closed without a result, the caller gets null
        rule.runOnUiThread { scope.launch { answers += (dialog.ask() as Int?) } }
        rule.onNodeWithText("seven").assertExists()
        rule.runOnUiThread { dialog.dismiss() }
        rule.waitForIdle()
        assertEquals(listOf(7, null), answers)
    }

    @Test
    fun loadingDialogShowsWhileTheRequestRunsAndRethrowsItsFailure() = runBlocking {
        val loading = rule.activity.dialogs.allDialogs.filterIsInstance<LoadingDialog>().single()
        assertEquals(3, loading.startRequest { assertTrue(loading.visible); 3 })
        val failure = runCatching { loading.startRequest<Unit> { throw IOException("offline") } }.exceptionOrNull()
        assertTrue(failure is IOException)
        assertFalse(loading.visible)
    }
}
