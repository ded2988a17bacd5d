/*
 * Supplies a modifier for the media detail screen that keeps its content below the status bar.
 */
package com.meltavex.nas.client.ui.media_detail

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.google.accompanist.insets.LocalWindowInsets
import com.google.accompanist.insets.rememberInsetsPaddingValues

object MediaDetailScreenInsetPadding {

    // Pads the modifier by the status bar insets.
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // Only applyTop is passed, so the other three sides keep the default of zero and only the
        // top edge is shifted.
        return modifier.padding(
            rememberInsetsPaddingValues(
                LocalWindowInsets.current.statusBars,
                applyTop = true,
            )
        )
    }
}
