/*
 * Holds one fixed composable lambda that draws a 200 dp background strip with a media type filter
 * pinned to its bottom centre, fed a state flow that starts at GroupType.DAY.
 */
package com.meltavex.nas.client.ui.widget.photo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meltavex.app_ui_base.theme.backgroundColor
import com.telvevel.protocol.model.response.GroupType
import kotlinx.coroutines.flow.MutableStateFlow

internal object MediaGroupTypeFilterSingletons {
    /**
     * As a property of an object, this lambda is a single shared instance, and it must be called
     * with a BoxScope receiver.
     */
    internal val lambda1: @Composable BoxScope.() -> Unit = {
        //背景
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .background(backgroundColor),
            contentAlignment = Alignment.BottomCenter
        ) {
            // A new flow starting at DAY is built on every composition of this lambda, since it is
            // not remembered.
            MediaTypeFilter(
                modifier = Modifier
                    .padding(bottom = 7.dp)
                    .align(Alignment.BottomCenter)
                    .widthIn(min = 284.dp)
                    .height(36.dp),
                groupType = MutableStateFlow(GroupType.DAY)
            )
        }
    }
}
