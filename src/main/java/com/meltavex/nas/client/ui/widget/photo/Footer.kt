/*
 * Renders the end of a remote media list: either a 50 dp blank spacer or a centred line summing up
 * image and video counts, both read from the view model's state flows.
 */
package com.meltavex.nas.client.ui.widget.photo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.nas.client.viewmodel.BaseRemoteMediaViewModel

@Composable
fun Footer(model: BaseRemoteMediaViewModel?) {
    // Holds the negation of hasMoreState, so it is false while more items can still load and null
    // when there is no model.
    val hasMore = model?.hasMoreState?.collectAsState()?.value?.not()
    val countStatistics = model?.countStatistics?.collectAsState()?.value
    // The spacer shows while loading can continue or counts are missing, which includes a null
    // model.
    if (hasMore == false || countStatistics == null) {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
        )
    } else {
        Box(
            modifier = Modifier
                .padding(bottom = 50.dp)
                .fillMaxSize()
                .padding(vertical = 18.dp),
            contentAlignment = Alignment.Center
        ) {
            // Zero or negative counts become null so their part is dropped; if both are dropped
            // the text is empty.
            val imageCount = countStatistics["image"]?.takeIf { it > 0 }
            val videoCount = countStatistics["video"]?.takeIf { it > 0 }
            val message = buildString {
                imageCount?.let {
                    append("${it}张照片")
                }
                // The separator goes only between two parts: image 3 and video 2 give "3张照片，2个视频",
                // image 3 and video 0 give "3张照片".
                if (imageCount != null && videoCount != null) {
                    append("，")
                }
                videoCount?.let {
                    append("${it}个视频")
                }
            }
            Text(text = message, color = mainTextColor, fontSize = 12.sp)
        }
    }
}
