/*
 * Holds one shared composable lambda with a BoxScope receiver. It draws a 30 dp mainColor circle
 * centred in a TOP_BAR_HEIGHT square at the top-end corner, then MemberPop with previewFlag set to
 * true.
 */
package com.meltavex.nas.client.ui.member

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT

/**
 * @see MemberPop
 */
object ComposableSingletonsMemberPopKt {
    internal val `lambda-1` = composableLambdaInstance(
        -1891286416,
        false,
        @Composable { boxScope: BoxScope ->
            with(boxScope) {
                // align(Alignment.TopEnd) is only reachable through the BoxScope brought in by
                // with(boxScope). The square is TOP_BAR_HEIGHT on each side and centres its child.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(TOP_BAR_HEIGHT),
                    contentAlignment = Alignment.Center
                ) {
                    // The Spacer has no content; the CircleShape background alone draws the dot.
                    Spacer(
                        modifier = Modifier
                            .size(30.dp)
                            .background(mainColor, shape = CircleShape)
                    )
                }
            }
            // MemberPop is emitted after the Box in the same box content, so it is drawn on top of
            // the circle.
            MemberPop(
                previewFlag = true
            )

        },
    ) as (@Composable BoxScope.() -> Unit)
}
