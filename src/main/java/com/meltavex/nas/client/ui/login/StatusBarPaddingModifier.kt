/*
 * Appends padding taken from the status bar insets to the given modifier, read during composition
 * from the current window insets, so that content sits clear of the status bar.
 */
package com.meltavex.nas.client.ui.login

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.google.accompanist.insets.LocalWindowInsets
import com.google.accompanist.insets.rememberInsetsPaddingValues

class StatusBarPaddingModifier {
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        val padding = rememberInsetsPaddingValues(
            insets = LocalWindowInsets.current.statusBars,
            applyTop = true
        )
        return modifier.then(Modifier.padding(padding))
    }
}
