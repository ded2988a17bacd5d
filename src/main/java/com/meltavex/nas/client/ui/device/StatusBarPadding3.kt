package com.meltavex.nas.client.ui.device

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.google.accompanist.insets.LocalWindowInsets
import com.google.accompanist.insets.rememberInsetsPaddingValues

/**
 * Takes the modifier and returns it padded by the status bar inset.
 */
object StatusBarPadding3 {
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // Only the top inset is applied, since the start, end and bottom flags are false and all
        // four extra paddings are zero.
        val padded = modifier.padding(
            rememberInsetsPaddingValues(
                LocalWindowInsets.current.statusBars,
                applyStart = false,
                applyTop = true,
                applyEnd = false,
                applyBottom = false,
            )
        )
        return padded
    }
}
