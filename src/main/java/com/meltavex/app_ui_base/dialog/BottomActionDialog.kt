/*
 * Bottom action sheet. show stores the item labels in state and suspends on showWithContinuation.
 * DialogContent draws a full-screen tap catcher behind a bottom-aligned column of items followed
 * by a separate cancel row. Tapping item i passes i to dismissByResult. The cancel row and the
 * area outside the column both pass null.
 */
package com.meltavex.app_ui_base.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.backgroundColor
import com.meltavex.app_ui_base.theme.dividerColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.telvevel.base.ui.dialog.BaseDialog
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click
import kotlin.coroutines.suspendCoroutine

/**
 * 底部选项菜单, 返回所选项的下标, 取消或点击外部为 null
 */
class BottomActionDialog : BaseDialog<Int?>() {

    private var items by mutableStateOf(arrayOf<String>())

    @Composable
    override fun BoxScope.DialogContent() {
        // Declared before the column, so it lies underneath it in the Box and only gets taps that
        // land outside the sheet. Ripple is off, so the backdrop shows no feedback.
        Box(
            Modifier
                .fillMaxSize()
                .click(ripple = false) { dismissByResult(null) }
        )
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .bgClickable(backgroundColor, RoundedCornerShape(topStart = 9.dp, topEnd = 9.dp))
                .navigationBarsPadding()
        ) {
            // Dividers go only between items. With three items, lines are drawn before indices 1
            // and 2, and none above the first.
            items.forEachIndexed { index, item ->
                if (index > 0) Box(Modifier.fillMaxWidth().height(0.5.dp).background(dividerColor))
                ActionText(item, mainTextColor) { dismissByResult(index) }
            }
            // A 7dp gap that shows the column's backgroundColor separates the item list from the
            // cancel row.
            Box(Modifier.fillMaxWidth().height(7.dp))
            ActionText("取消", secondTextColor) { dismissByResult(null) }
        }
    }

    /**
     * Each row is a fixed 52dp tall. wrapContentHeight after height centres the text vertically
     * within that space, and the white background fills the whole row.
     */
    @Composable
    private fun ActionText(text: String, color: Color, onClick: () -> Unit) {
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .click { onClick() }
                .height(52.dp)
                .wrapContentHeight()
                .padding(horizontal = 16.dp),
            color = color,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
    }

    /**
     * An empty array shows only the cancel row, so the result can then only be null.
     */
    suspend fun show(items: Array<String>): Int? = suspendCoroutine {
        this.items = items
        showWithContinuation(it)
    }
}
