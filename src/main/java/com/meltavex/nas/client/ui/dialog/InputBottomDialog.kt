/*
 * Shows a bottom sheet with a title, a scrollable list of text inputs and a confirm button, and
 * suspends the caller until it is dismissed. show writes the title, the button label and the input
 * list into state flows and then passes its continuation to showWithContinuation; DialogContent
 * collects those flows, so they are filled in before the dialog is displayed. Each input writes
 * typed text back into the MutableStateFlow held by its InputItem, so the caller reads results
 * from the items it passed in. The close icon dismisses with false and the button dismisses with
 * true.
 */
package com.meltavex.nas.client.ui.dialog

import android.text.InputType
import android.view.inputmethod.EditorInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.ui.widget.CommonInputItem
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.dialog.BaseBottomDialog
import com.telvevel.base.ui.widget.CommonButton
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.base.ui.widget.textfield.bindInputPool
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.suspendCoroutine

/**
 * Boolean result type: the value handed to dismissByResult is what show returns.
 */
class InputBottomDialog : BaseBottomDialog<Boolean>(dismissOutSize = true, animate = true) {
    /**
     * One row of the form. input is both the initial value and the output channel, and null is
     * shown as empty text. style 0 draws a single field with the hint inside it. Any other style
     * draws the hint as a fixed-width label beside the field. enable is checked when drawing only
     * for the labelled style, but it decides focus and IME action for every style.
     */
    data class InputItem(
        val hint: String = "",
        val input: MutableStateFlow<String?> = MutableStateFlow(null),
        val keyboardType: KeyboardType = KeyboardType.Text,
        val enable: Boolean = true,
        val style: Int = 0
    )

    /**
     * Shared by the title, labels and input text.
     */
    private val fontSize = 13.sp

    /**
     * These flows are set by show and read with collectAsState, so changing them recomposes the
     * dialog.
     */
    private val title = MutableStateFlow("")
    private val inputItems = MutableStateFlow(listOf<InputItem>())
    private val button = MutableStateFlow("")

    @Composable
    private fun InputItem(item: InputItem, autoFocus: Boolean, isLastInput: Boolean) {
        // A white rounded strip, 40dp high, with 25dp side margins, reused by both styles.
        val modifier = Modifier.Companion
            .padding(top = 7.dp)
            .padding(horizontal = 25.dp)
            .fillMaxWidth()
            .height(40.dp)
            .bgClickable(
                Color.White,
                RoundedCornerShape(3.dp)
            )
        val hintTextStyle = TextStyle(
            color = secondTextColor,
            fontSize = fontSize
        )
        val inputTextStyle = TextStyle(
            color = mainTextColor,
            fontSize = fontSize
        )
        // Android InputType values for the native text field
        val inputType = when (item.keyboardType) {
            // Only these four keyboard types get a specific native class. Any other type, such as
            // Email or Uri, falls back to plain text.
            KeyboardType.Phone -> InputType.TYPE_CLASS_PHONE
            KeyboardType.Number -> InputType.TYPE_CLASS_NUMBER
            KeyboardType.Password -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            KeyboardType.NumberPassword -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> InputType.TYPE_CLASS_TEXT
        }
        val isLast = isLastInput
        // IME action: "done" on the last enabled input, "next" otherwise
        val imeAction = if (isLast) {
            EditorInfo.IME_ACTION_DONE
        } else {
            EditorInfo.IME_ACTION_NEXT
        }
        // Default style: the hint is passed to the field and shown inside it.
        if (item.style == 0) {
            CommonInputItem(
                modifier,
                item.input.collectAsState().value,
                {
                    // Writing into the item's own flow is what makes the entered text visible to
                    // the caller after show returns.
                    item.input.value = it
                },
                hint = item.hint,
                imeAction = imeAction,
                inputType = inputType,
                autoFocus = autoFocus,
            )
        } else {
            Row(
                modifier = modifier,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.hint,
                    modifier = Modifier.Companion
                        .width(78.dp)
                        .padding(start = 14.dp),
                    style = hintTextStyle,
                )
                // A disabled labelled row shows its value as read-only text with the same 1f
                // weight, so it lines up with the editable rows.
                if (item.enable) {
                    CommonInputItem(
                        Modifier
                            .fillMaxHeight()
                            .weight(1f),
                        item.input.collectAsState().value,
                        {
                            item.input.value = it
                        },
                        imeAction = imeAction,
                        inputType = inputType,
                        autoFocus = autoFocus,
                    )
                } else {
                    // Reads the flow's current value directly instead of collecting it, and maps
                    // null to an empty string.
                    Text(
                        text = item.input.value ?: "",
                        modifier = Modifier.Companion
                            .weight(1f)
                            .padding(start = 15.dp),
                        style = inputTextStyle,
                    )
                }
            }
        }
    }

    @Composable
    override fun BoxScope.DialogContent() {
        Column(
            modifier = Modifier.Companion
                .fillMaxWidth()
                .wrapContentHeight()
                .bgClickable(
                    Color(0xFFF9F9F9),
                    RoundedCornerShape(
                        topStart = 15.dp,
                        topEnd = 15.dp,
                    ),
                ),
            horizontalAlignment = Alignment.Companion.CenterHorizontally
        ) {
            Box(
                modifier = Modifier.Companion
                    .fillMaxWidth()
                    .wrapContentHeight()
            ) {
                ResImage(
                    modifier = Modifier.Companion
                        .size(42.dp)
                        .click { dismissByResult(false) }
                        .padding(15.dp),
                    resId = R.drawable.ic_close,
                    tint = mainColor,
                )
                Text(
                    text = title.collectAsState().value,
                    modifier = Modifier.Companion
                        .align(Alignment.Companion.Center),
                    color = Color(0xFF606060),
                    fontSize = fontSize,
                )
            }
            Spacer(modifier = Modifier.Companion.height(10.dp))
            val list = inputItems.collectAsState().value
            // Rows stack from the top. Once they exceed 280dp, the column scrolls instead of
            // growing.
            Column(
                modifier = Modifier.Companion
                    .fillMaxWidth()
                    .heightIn(0.dp, 280.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
            ) {
                // Called inside the scrolling column before any input is emitted.
                bindInputPool()
                // -1 means no enabled item exists, so no row matches and nothing is auto-focused.
                // For enable flags [false, true, true, false], firstEnable becomes 1.
                var firstEnable = -1
                for (i in 0 until list.size) {
                    if (list[i].enable) {
                        firstEnable = i
                        break
                    }
                }
                // Scans from the end. With the same flags, lastEnable becomes 2, so row 2 gets IME
                // "done" and row 1 gets "next". If only one item is enabled, it both takes focus
                // and gets "done".
                var lastEnable = -1
                for (i in list.size - 1 downTo 0) {
                    if (list[i].enable) {
                        lastEnable = i
                        break
                    }
                }
                list.forEachIndexed { index, item ->
                    InputItem(item, index == firstEnable, index == lastEnable)
                }
            }
            CommonButton(
                modifier = Modifier.Companion
                    .padding(top = 20.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 25.dp)
                    .height(42.dp),
                backgroundColor = mainColor,
                shape = RoundedCornerShape(3.dp),
                text = button.collectAsState().value,
                fontSize = 17.sp
            ) {
                // Confirming resumes show with true. The text stays in the items' flows, not in
                // the result.
                dismissByResult(true)
            }
            // Adds a blank square as wide as the dialog below the button.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
            )
        }
    }

    /**
     * Suspends until the dialog is dismissed and returns the Boolean given to dismissByResult. The
     * state is assigned inside the suspendCoroutine block before showWithContinuation, so the
     * first composition already sees the new title, button label and inputs.
     */
    suspend fun show(title: String, button: String, vararg inputs: InputItem): Boolean =
        suspendCoroutine { cont ->
            this.title.value = title
            this.button.value = button
            // Copies the vararg array into a list. The InputItem objects, and their flows, are the
            // same ones the caller holds.
            inputItems.value = inputs.toList()
            showWithContinuation(cont)
        }
}
