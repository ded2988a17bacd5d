/*
 * Single-line text entry dialog. show clears the input, stores the title, hint, button labels and
 * highlight choice in Compose state, then suspends via showWithContinuation. DialogContent binds
 * CommonInputItem to the input state. The cancel button passes null to dismissByResult and the
 * confirm button passes the current text. highlightButton only swaps the two preset styles between
 * the buttons; it never changes which button returns what.
 */
package com.meltavex.app_ui_base.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.backgroundColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.ui.widget.CommonInputItem
import com.telvevel.base.ui.dialog.BaseDialog
import kotlin.coroutines.suspendCoroutine

/**
 * 单行输入弹窗, 确认时返回输入内容, 取消返回 null
 */
class InputDialog : BaseDialog<String?>() {

    private var title by mutableStateOf(AnnotatedString(""))
    private var message by mutableStateOf("")
    private var cancelText by mutableStateOf("")
    private var confirmText by mutableStateOf("")
    private var highlightButton by mutableStateOf(BUTTON_CONFIRM)
    /**
     * The text being edited, held on the dialog instance so it survives recomposition while the
     * user types.
     */
    private var input by mutableStateOf("")

    @Composable
    override fun BoxScope.DialogContent() {
        DialogCard {
            Text(
                text = title,
                modifier = Modifier.padding(top = 20.dp, start = 20.dp, end = 20.dp),
                style = TextStyle(color = mainTextColor, fontSize = 15.sp, textAlign = TextAlign.Center)
            )
            Spacer(Modifier.height(16.dp))
            CommonInputItem(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .fillMaxWidth()
                    .height(40.dp)
                    .background(backgroundColor, RoundedCornerShape(3.dp)),
                text = input,
                onTextChange = { input = it },
                hint = message,
                autoFocus = true
            )
            Spacer(Modifier.height(20.dp))
            // With the default BUTTON_CONFIRM, cancel gets the grey style and confirm the bold
            // main colour. Any other value, for example 0, swaps the two styles.
            val highlight = highlightButton == BUTTON_CONFIRM
            // The option slot is cancel, giving null. The confirm slot returns the input state as
            // it is when tapped.
            DialogButtons(
                cancelText,
                if (highlight) AlertDialog.BUTTON_DEFAULT_CANCEL else AlertDialog.BUTTON_DEFAULT,
                confirmText,
                if (highlight) AlertDialog.BUTTON_DEFAULT else AlertDialog.BUTTON_DEFAULT_CANCEL,
                onOption = { dismissByResult(null) },
                onConfirm = { dismissByResult(input) }
            )
        }
    }

    /**
     * @param message 输入框的提示文字
     * @param highlightButton 突出显示的按钮, [BUTTON_CONFIRM] 为确认按钮, 其他为取消按钮
     */
    suspend fun show(
        title: AnnotatedString,
        message: String,
        cancelText: String = "取消",
        confirmText: String = "确定",
        highlightButton: Int = BUTTON_CONFIRM
    ): String? = suspendCoroutine {
        this.title = title
        this.message = message
        this.cancelText = cancelText
        this.confirmText = confirmText
        this.highlightButton = highlightButton
        // Cleared on each show so text typed in an earlier call doesn't prefill this one.
        // Confirming an untouched field returns an empty string, not null.
        input = ""
        showWithContinuation(it)
    }

    companion object {
        const val BUTTON_CONFIRM = 1
    }
}
