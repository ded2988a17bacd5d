/*
 * Pads a modifier by the top status bar inset, taken from the current window insets in
 * composition. Because it is composable, it can only be called while composing.
 */
package com.meltavex.nas.client.ui.widget.photo

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.google.accompanist.insets.LocalWindowInsets
import com.google.accompanist.insets.rememberInsetsPaddingValues

object StatusBarsPaddingComposed {
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        return modifier.padding(
            rememberInsetsPaddingValues(
                insets = LocalWindowInsets.current.statusBars,
                applyTop = true,
            )
        )
    }
}
