/*
 * Draws a black layer at 50% alpha over the whole parent as a dimming backdrop; its
 * AnimatedVisibilityScope receiver means it can only be called inside AnimatedVisibility content.
 */
package com.meltavex.nas.client.ui.pick_media

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun AnimatedVisibilityScope.MediaItemBackdrop() {
    // fillMaxSize comes before background so the tint covers the full parent.
    Spacer(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
    )
}
