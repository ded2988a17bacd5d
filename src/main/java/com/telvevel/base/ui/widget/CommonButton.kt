/*
 * Two single-line text buttons that hand a suspending handler to click. With click's default
 * blocking, a tap is ignored while the previous handler is still running.
 */
package com.telvevel.base.ui.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * 通用按钮：背景上居中一行文字
 * @param textModifier 文字的修饰，如文字两侧的留白
 */
@Composable
fun CommonButton(
    modifier: Modifier = Modifier,
    text: String,
    fontSize: TextUnit = 14.sp,
    fontWeight: FontWeight? = null,
    backgroundColor: Color = Color.Transparent,
    textColor: Color = Color.White,
    shape: Shape = RoundedCornerShape(3.dp),
    textModifier: Modifier = Modifier,
    onClick: suspend CoroutineScope.() -> Unit,
) {
    // clip comes before click so the ripple is cut to the shape. background also gets the shape,
    // so it matches on its own.
    Box(
        modifier = modifier
            .clip(shape)
            .background(backgroundColor, shape)
            .click(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // maxLines = 1 keeps the label on one line, and the default overflow clips any excess.
        Text(
            text = text,
            modifier = textModifier,
            color = textColor,
            fontSize = fontSize,
            fontWeight = fontWeight,
            maxLines = 1
        )
    }
}

/**
 * 文字按钮，无背景
 */
@Composable
fun TextButton(
    modifier: Modifier = Modifier,
    text: String,
    textColor: Color = Color.Unspecified,
    fontSize: TextUnit = 14.sp,
    fontWeight: FontWeight? = null,
    onClick: suspend CoroutineScope.() -> Unit,
) {
    // There is no clip here, so the ripple fills the Box's rectangle.
    Box(modifier = modifier.click(onClick = onClick), contentAlignment = Alignment.Center) {
        Text(text = text, color = textColor, fontSize = fontSize, fontWeight = fontWeight)
    }
}
