/*
 * Holds one shared composable lambda, run in an AnimatedVisibilityScope, that fills the available
 * space with half-transparent black to dim what lies beneath.
 */
package com.meltavex.nas.client.ui.widget.photo

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal object PhotoNoGroupSingletons {
    /**
     * Alpha 0.5 lets the content underneath show through at half strength.
     */
    internal val lambda1: @Composable AnimatedVisibilityScope.() -> Unit = {
        Spacer(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
        )
    }
}
