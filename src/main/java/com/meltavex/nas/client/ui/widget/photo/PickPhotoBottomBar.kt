/*
 * Draws the bottom action bar used while photos are being selected, and slides it open and shut by
 * animating its height. The boolean from the state flow sets the target height. The inner row
 * keeps a fixed full height, so the clipped outer box reveals it gradually instead of squashing
 * the buttons. The delete button is always present, and the move button appears only when a
 * handler is given.
 */
package com.meltavex.nas.client.ui.widget.photo

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meltavex.app_ui_base.theme.backgroundColor
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.ui.widget.BOTTOM_BAR_HEIGHT
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * 选择照片时显示的底部操作栏
 *
 * @param flow 底部弹出栏是否显示
 * @param onDeleteClick 删除按钮的点击事件
 * @param onMoveClick 移动按钮的点击事件，为空时不显示移动按钮
 */
@Composable
fun PickPhotoBottomBar(
    flow: StateFlow<Boolean>?,
    onDeleteClick: suspend CoroutineScope.() -> Unit = {},
    onMoveClick: (suspend CoroutineScope.() -> Unit)? = null
) {
    // A null flow and a false value both mean not selected, so the bar collapses in either case;
    // collectAsState recomposes each time the flow emits.
    val isSelect = flow?.collectAsState()?.value == true
    // Animates toward 0 dp or BOTTOM_BAR_HEIGHT instead of jumping; when the value turns true, the
    // height grows from 0 toward the full bar height.
    val bottomBarHeight by animateDpAsState(targetValue = if (isSelect) BOTTOM_BAR_HEIGHT else 0.dp)
    // Clipping hides whatever part of the fixed-height row exceeds the animated height; without it
    // the buttons would draw outside the box while it shrinks.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(bottomBarHeight)
            .clip(RectangleShape)
    ) {
        // The row's height does not follow the animation, so its layout stays constant and is
        // revealed from the top as the box grows, matching Alignment.Top.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(BOTTOM_BAR_HEIGHT)
                .background(backgroundColor),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Padding comes after click, so the 20 dp side padding counts as part of the tap area;
            // fillMaxHeight lets the column centre icon and label vertically.
            Column(
                modifier = Modifier
                    .click { onDeleteClick() }
                    .padding(horizontal = 20.dp)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ResImage(
                    modifier = Modifier
                        .padding(bottom = 5.dp)
                        .height(20.dp),
                    resId = R.drawable.ic_download_delete,
                    contentScale = ContentScale.FillHeight,
                    tint = mainColor
                )
                Text(text = "删除", color = mainTextColor, fontSize = 9.sp)
            }

            // With a null handler, neither the spacer nor the move button is added, so delete sits
            // alone in the centre.
            if (onMoveClick != null) {
                // Puts a 96 dp gap between the two buttons, and only when both are shown.
                Spacer(Modifier.width(96.dp))
                Column(
                    modifier = Modifier
                        .click { onMoveClick() }
                        .padding(horizontal = 20.dp)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    ResImage(
                        modifier = Modifier
                            .padding(bottom = 5.dp)
                            .height(20.dp),
                        resId = R.drawable.ic_move,
                        contentScale = ContentScale.FillHeight,
                        tint = mainColor
                    )
                    Text(text = "移动", color = mainTextColor, fontSize = 9.sp)
                }
            }
        }
    }
}
