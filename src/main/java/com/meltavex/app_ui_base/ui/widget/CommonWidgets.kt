/*
 * Shared building blocks for screens: a title bar padded for the status bar whose left button pops
 * the navigation back stack, icon buttons drawn with LineIconView, a fading popup menu driven by a
 * boolean state that the caller owns, and a Compose wrapper around a native EditText. The input
 * wrapper keeps the EditText and the caller's text in step in both directions, using the view's
 * tag to tell the user's edits apart from its own writes.
 */
package com.meltavex.app_ui_base.ui.widget

import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.widget.doAfterTextChanged
import com.meltavex.app_ui_base.theme.dividerColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.util.getNavController
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click

/**
 * Height of the title bar and side length of its square icon buttons; the popup menu also uses it
 * as its top offset.
 */
val TOP_BAR_HEIGHT = 50.dp
val BOTTOM_BAR_HEIGHT = 56.dp
val SYNC_BAR_HEIGHT = 40.dp

/**
 * 通用标题栏
 * @param type 0 返回按钮, 1 关闭按钮; 都是退出当前页面
 */
@Composable
fun CommonTopBar(title: String, type: Int = 0) {
    val navController = getNavController()
    Box(
        Modifier
            .statusBarsPadding()
            .fillMaxWidth()
            .height(TOP_BAR_HEIGHT)
    ) {
        val back: () -> Unit = { navController?.popBackStack() }
        // Any type other than 1, not just 0, gets the back button.
        if (type == 1) {
            Box(Modifier.align(Alignment.CenterStart)) { CommonCloseButton(back) }
        } else {
            CommonBackButton(Modifier.align(Alignment.CenterStart), onBackPressed = back)
        }
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = mainTextColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun CommonBackButton(
    modifier: Modifier = Modifier,
    color: Color = mainTextColor,
    onBackPressed: () -> Unit
) {
    // The click comes before the padding, so the whole 50dp square responds while the icon is
    // inset 16dp per side to an 18dp glyph.
    Box(
        modifier
            .size(TOP_BAR_HEIGHT)
            .click { onBackPressed() }
            .padding(16.dp)
    ) {
        LineIconView(LineIcon.BACK, color, Modifier.fillMaxSize())
    }
}

@Composable
fun CommonCloseButton(onClick: () -> Unit) {
    // Same layout as the back button but with 17dp padding, which leaves a 16dp glyph.
    Box(
        Modifier
            .size(TOP_BAR_HEIGHT)
            .click { onClick() }
            .padding(17.dp)
    ) {
        LineIconView(LineIcon.CLOSE, mainTextColor, Modifier.fillMaxSize())
    }
}

@Composable
fun MenuButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The button has no size of its own; the caller's modifier sets it, and 14dp of padding insets
    // the icon.
    Box(
        modifier
            .click { onClick() }
            .padding(14.dp)
    ) {
        LineIconView(LineIcon.MENU, mainTextColor, Modifier.fillMaxSize())
    }
}

/**
 * 右上角菜单弹窗: 创建NAS / 添加NAS, 点击任一项或空白处关闭
 */
@Composable
fun HelpPopInClient(
    flag: MutableState<Boolean>,
    onCreateClick: suspend () -> Unit,
    onAddClick: suspend () -> Unit
) {
    AnimatedVisibility(visible = flag.value, enter = fadeIn(), exit = fadeOut()) {
        // Fills the screen so that a tap on the backdrop, with no ripple, sets the flag false and
        // fades the menu out.
        Box(
            Modifier
                .fillMaxSize()
                .click(ripple = false) { flag.value = false }
        ) {
            Column(
                Modifier
                    .statusBarsPadding()
                    .padding(top = TOP_BAR_HEIGHT, end = 10.dp)
                    .align(Alignment.TopEnd)
                    .width(140.dp)
                    .shadow(4.dp, RoundedCornerShape(6.dp))
                    .bgClickable(Color.White, RoundedCornerShape(6.dp))
            ) {
                // Pairs each label with its action. A divider is drawn only before items after the
                // first, so the two entries get one line between them.
                listOf("创建NAS" to onCreateClick, "添加NAS" to onAddClick).forEachIndexed { index, (text, action) ->
                    if (index > 0) {
                        Box(Modifier.fillMaxWidth().height(0.5.dp).background(dividerColor))
                    }
                    Text(
                        text = text,
                        modifier = Modifier
                            .fillMaxWidth()
                            .click {
                                // The menu is closed before the action runs, so it is already
                                // hidden while the action suspends or navigates.
                                flag.value = false
                                action()
                            }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        color = mainTextColor,
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}

/**
 * 原生输入框
 * @param inputType android.text.InputType 取值, 只给出变体(如 128 密码)时按文本/数字类补全
 * @param imeAction EditorInfo.IME_ACTION_* 取值
 * @param isCommonPhone 普通手机号: 电话键盘, 最多 11 位
 */
@Composable
fun CommonInputItem(
    modifier: Modifier = Modifier,
    text: String?,
    onTextChange: (String) -> Unit,
    hint: String = "",
    inputType: Int = InputType.TYPE_CLASS_TEXT,
    imeAction: Int = EditorInfo.IME_ACTION_DONE,
    autoFocus: Boolean = false,
    maxLines: Int = 1,
    isCommonPhone: Boolean = false
) {
    // Builds the final input type. A phone field always uses the phone class, and a value that
    // already has class bits is kept. Otherwise only a variation was given, so a class is added:
    // the number password variation 16 gets the number class, giving 18, and anything else, such
    // as the text password variation 128, gets the text class, giving 129.
    val type = when {
        isCommonPhone -> InputType.TYPE_CLASS_PHONE
        inputType and InputType.TYPE_MASK_CLASS != 0 -> inputType
        inputType == InputType.TYPE_NUMBER_VARIATION_PASSWORD -> InputType.TYPE_CLASS_NUMBER or inputType
        else -> InputType.TYPE_CLASS_TEXT or inputType
    }
    // The factory runs once, so its listener reads the callback through this state and always
    // calls the latest onTextChange.
    val onChange by rememberUpdatedState(onTextChange)
    AndroidView(
        modifier = modifier,
        factory = { context ->
            EditText(context).apply {
                background = null
                gravity = Gravity.CENTER_VERTICAL
                setPadding(36, 0, 36, 0)
                textSize = 13f
                setTextColor(mainTextColor.toArgb())
                setHintTextColor(secondTextColor.toArgb())
                // 新建的输入框内容为空; update 里设置单行等会把当前内容再回调一次, 这不是输入, 不能清掉外部的值
                tag = ""
                doAfterTextChanged { editable ->
                    val value = editable?.toString().orEmpty()
                    // tag 记录最近一次已知的内容, 由外部 setText 引起的变化不再回调
                    if (value != tag) {
                        tag = value
                        onChange(value)
                    }
                }
                // The focus request is posted so it runs on a later main-loop pass rather than
                // during creation.
                if (autoFocus) post { requestFocus() }
            }
        },
        update = { editText ->
            editText.hint = hint
            editText.inputType = type
            editText.imeOptions = imeAction
            editText.isSingleLine = maxLines <= 1
            editText.maxLines = maxLines
            editText.filters = if (isCommonPhone) arrayOf(InputFilter.LengthFilter(11)) else arrayOf()
            val value = text.orEmpty()
            if (editText.text.toString() != value) {
                // The tag is set before setText, so the change listener sees the same value and
                // does not echo it back; the cursor then moves to the end.
                editText.tag = value
                editText.setText(value)
                editText.setSelection(editText.text.length)
            }
        }
    )
}
