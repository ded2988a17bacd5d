/*
 * Draws a rounded pill-shaped row with one tab per GroupType value, highlights the tab equal to
 * the current groupType flow value, and hands taps to the click callback. A second flow,
 * pickState, animates the whole row's opacity to zero while it is true, and once the fade finishes
 * nothing is drawn. Both flows are optional.
 */
package com.meltavex.nas.client.ui.widget.photo

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.widget.CommonPreView
import com.telvevel.base.ui.widget.click
import com.telvevel.protocol.model.response.GroupType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

@Composable
fun MediaTypeFilter(
    modifier: Modifier,
    pickState: StateFlow<Boolean>? = null,
    groupType: StateFlow<GroupType>? = null,
    click: suspend CoroutineScope.(GroupType) -> Unit = { _ -> }
) {
    val pickValue = pickState?.collectAsState()
    // When pickState is null, pickValue is null, so the target is 1 and the row stays fully
    // visible.
    val alpha by animateFloatAsState(if (pickValue?.value == true) 0f else 1f)

    // Fully faded out while picking: draw nothing
    if (alpha == 0f) return

    Row(
        modifier = modifier
            .alpha(alpha)
            .background(Color(0xCCE6E6E7), RoundedCornerShape(100))
            .padding(horizontal = 2.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {

        // A null groupType leaves groupValue null, so no tab matches and none is highlighted.
        val groupValue = groupType?.collectAsState()?.value

        // Tabs appear in enum declaration order, one per value.
        for (value in GroupType.values()) {

            // Because this when is used as an expression it must be exhaustive, so adding a
            // GroupType value fails to compile until it gets a label here.
            val text = when (value) {
                GroupType.YEAR -> "年"
                GroupType.MONTH -> "月"
                GroupType.DAY -> "日"
                GroupType.ALL -> "全部"
            }

            val background =
                if (groupValue == value) Color(0xCCFFFFFF)
                else Color.Transparent

            val textColor =
                if (groupValue == value) mainTextColor
                else secondTextColor

            // Modifier order matters: the click target includes the 3dp vertical padding, while
            // the highlight is drawn inside it and behind the 24dp side padding, so the pill spans
            // the label plus its margins.
            Box(
                modifier = Modifier
                    .click(ripple = false) { click(value) }
                    .padding(vertical = 3.dp)
                    .background(background, RoundedCornerShape(100))
                    .fillMaxHeight()
                    .padding(horizontal = 24.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = text, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Preview
@Composable
fun PreviewMediaGroupTypeFilter() {
    CommonPreView {
    }
}
