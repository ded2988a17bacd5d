/*
 * Two-button confirmation dialog built on BaseDialog. show writes its arguments into Compose
 * state, then hands the suspended continuation to showWithContinuation, and DialogContent reads
 * that state to draw the title, message and buttons. The buttons pass 0 or 1 to dismissByResult.
 * The String overload wraps plain text in AnnotatedString and turns off message clicks. Every show
 * call rewrites all seven fields, so values from an earlier call never carry over.
 */
package com.meltavex.app_ui_base.dialog

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.RED500
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.telvevel.base.ui.dialog.BaseDialog
import kotlin.coroutines.suspendCoroutine

/**
 * 提示弹窗, 结果: 1 确认, 0 取消
 */
class AlertDialog : BaseDialog<Int>() {

    /**
     * Kept in mutableStateOf so DialogContent recomposes whenever show assigns new values.
     */
    private var title by mutableStateOf(AnnotatedString(""))
    private var message by mutableStateOf(AnnotatedString(""))
    private var onMessageClick by mutableStateOf<((Int) -> Unit)?>(null)
    private var optionButton by mutableStateOf("")
    private var confirmButton by mutableStateOf("")
    private var optionButtonStyle by mutableStateOf(BUTTON_DEFAULT_CANCEL)
    private var confirmButtonStyle by mutableStateOf(BUTTON_DEFAULT)

    @Composable
    override fun BoxScope.DialogContent() {
        DialogCard {
            Text(
                text = title,
                modifier = Modifier.padding(top = 20.dp),
                color = mainTextColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            val style = TextStyle(color = secondTextColor, fontSize = 14.sp, textAlign = TextAlign.Center)
            val messageModifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 20.dp)
            // Copied into a local so the null check can smart-cast, which a delegated var property
            // does not allow.
            val onClick = onMessageClick
            if (onClick == null) {
                Text(text = message, modifier = messageModifier, style = style)
            } else {
                // ClickableText reports the tapped character offset. For example, tapping the
                // third character passes 2, so callers can map offsets to annotated ranges in the
                // message.
                ClickableText(text = message, modifier = messageModifier, style = style, onClick = onClick)
            }
            // The left button gives 0 and the right gives 1. DialogCard gets no outside-click
            // handler, so tapping outside the card yields no result.
            DialogButtons(
                optionButton, optionButtonStyle, confirmButton, confirmButtonStyle,
                onOption = { dismissByResult(0) },
                onConfirm = { dismissByResult(1) }
            )
        }
    }

    /**
     * @param onClick 点击正文时回调点击位置的字符偏移
     */
    suspend fun show(
        title: AnnotatedString,
        message: AnnotatedString,
        onClick: ((Int) -> Unit)? = null,
        optionButton: String,
        confirmButton: String,
        optionButtonStyle: DialogButtonStyle,
        confirmButtonStyle: DialogButtonStyle = BUTTON_DEFAULT
    ): Int = suspendCoroutine {
        // All fields are written before showWithContinuation is called, so the state is already in
        // place when the dialog is shown.
        this.title = title
        this.message = message
        this.onMessageClick = onClick
        this.optionButton = optionButton
        this.confirmButton = confirmButton
        this.optionButtonStyle = optionButtonStyle
        this.confirmButtonStyle = confirmButtonStyle
        showWithContinuation(it)
    }

    suspend fun show(
        title: String,
        message: String,
        optionButton: String,
        confirmButton: String,
        optionButtonStyle: DialogButtonStyle,
        confirmButtonStyle: DialogButtonStyle = BUTTON_DEFAULT
    ): Int = show(
        AnnotatedString(title), AnnotatedString(message), null,
        optionButton, confirmButton, optionButtonStyle, confirmButtonStyle
    )

    companion object {
        // Preset styles: bold main colour for the primary action, plain grey for cancel, and bold
        // red for destructive actions.
        val BUTTON_DEFAULT = DialogButtonStyle(TextStyle(color = mainColor, fontSize = 17.sp, fontWeight = FontWeight.Bold))
        val BUTTON_DEFAULT_CANCEL = DialogButtonStyle(TextStyle(color = secondTextColor, fontSize = 17.sp))
        val BUTTON_DEFAULT_DELETE = DialogButtonStyle(TextStyle(color = RED500, fontSize = 17.sp, fontWeight = FontWeight.Bold))
    }
}
