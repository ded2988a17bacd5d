/*
 * Holds one stored composable lambda that fills all available space, paints it with the theme
 * background colour, and shows TabPageAlbumPage inside that box as its only content.
 */
package com.meltavex.nas.client.ui.media.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.meltavex.app_ui_base.theme.backgroundColor

object ComposableSingletonsTabPageAlbumKt {
    internal val lambda_1: @Composable () -> Unit = {
        Box(
            Modifier
                .fillMaxSize()
                .background(backgroundColor)
        ) {
            TabPageAlbumPage()
        }
    }
}
