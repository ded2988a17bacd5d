/*
 * Shared building blocks for the centred dialogs. DialogCard lays a full-screen click catcher
 * under a 280dp white rounded column that hosts the caller's content. DialogButtons appends a
 * hairline divider and a row of two equal-width text buttons. AlertDialog, InputDialog,
 * PermissionDialog, PersonalInformationGuideDialog and UpgradeDialog build their bodies from these
 * two, supplying their own styles and handlers.
 */
package com.meltavex.app_ui_base.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.meltavex.app_ui_base.theme.dividerColor
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click

/**
 * 居中的白色卡片; onOutsideClick 不为 null 时点击卡片外部触发, 卡片自身吃掉点击
 */
@Composable
internal fun BoxScope.DialogCard(
    onOutsideClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // Present even when onOutsideClick is null. Outside taps then land on this box and do nothing,
    // and with ripple off the backdrop shows no feedback.
    Box(
        Modifier
            .fillMaxSize()
            .click(ripple = false) { onOutsideClick?.invoke() }
    )
    Column(
        Modifier
            .align(Alignment.Center)
            .width(280.dp)
            .bgClickable(Color.White, RoundedCornerShape(6.dp)),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content
    )
}

/**
 * 卡片底部的左右两个按钮, 中间以竖线分隔
 */
@Composable
internal fun DialogButtons(
    option: String,
    optionStyle: DialogButtonStyle,
    confirm: String,
    confirmStyle: DialogButtonStyle,
    onOption: () -> Unit,
    onConfirm: () -> Unit
) {
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(dividerColor))
    // IntrinsicSize.Min makes the row as tall as its tallest child. This lets the divider's
    // fillMaxHeight match the 50dp buttons instead of stretching.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        // weight(1f) on both buttons splits the width equally. On the 280dp card, each button gets
        // (280 - 0.5) / 2 = 139.75dp.
        DialogButton(option, optionStyle, Modifier.weight(1f), onOption)
        Box(Modifier.width(0.5.dp).fillMaxHeight().background(dividerColor))
        DialogButton(confirm, confirmStyle, Modifier.weight(1f), onConfirm)
    }
}

@Composable
private fun DialogButton(text: String, style: DialogButtonStyle, modifier: Modifier, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = modifier
            .click { onClick() }
            .height(50.dp)
            .wrapContentHeight(),
        style = style.textStyle,
        textAlign = TextAlign.Center
    )
}
