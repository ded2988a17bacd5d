/*
 * Draws a full-width bar with a select-all toggle row at its start. Tapping the row calls
 * toggleAllSelected on the view model. The checkbox icon follows the model's isAllSelected flow,
 * so it changes only when that flow emits a new value. With a null model the row still renders but
 * does nothing.
 */
package com.meltavex.nas.client.ui.pick_media

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT
import com.snowskunk.nas.client.R
import com.meltavex.nas.client.viewmodel.BasePickViewModel
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage

@Composable
fun BottomBar(model: BasePickViewModel<*>?) {
    // Box stacks its children at top-start, so the divider below is drawn over the bar's top edge
    // rather than after the row.
    Box(Modifier.fillMaxWidth().height(TOP_BAR_HEIGHT)) {
        Row(
            Modifier.align(Alignment.CenterStart).height(TOP_BAR_HEIGHT).click {
                // With a null model the tap is a no-op.
                model?.toggleAllSelected()
            }.padding(start = 14.dp, end = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Without a model the box is shown as unchecked
            val isAllSelected = model?.isAllSelected?.collectAsState()?.value ?: false
            // The drawable is picked anew on each recomposition triggered by the collected flag.
            val res = if (isAllSelected) {
                R.drawable.ic_check_box_checked
            } else {
                R.drawable.ic_check_box_unchecked
            }
            // Visibility is fixed to true, so the image is always shown and neither fade runs.
            AnimatedVisibility(true, enter = fadeIn(), exit = fadeOut()) {
                ResImage(
                    modifier = Modifier.width(32.dp),
                    resId = res,
                    contentScale = ContentScale.FillWidth
                )
            }

            Text(
                text = "全选",
                modifier = Modifier.padding(start = 8.dp),
                color = mainTextColor,
                fontSize = 13.sp
            )
        }
        // Alpha 0x40 is 64 of 255, so this half-dp divider is black at about 25% opacity.
        Spacer(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0x40000000)))
    }
}
