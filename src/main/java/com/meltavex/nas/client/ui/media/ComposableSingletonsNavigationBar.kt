/*
 * Shows NavigationBar inside a Box that fills all available space with the theme background color,
 * so the bar sits on that backdrop.
 */
package com.meltavex.nas.client.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.meltavex.app_ui_base.theme.backgroundColor

val navigationBarLambda1: @Composable () -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.BottomCenter
    ) {
        // Pinned to the bottom center by contentAlignment, whatever the Box height.
        NavigationBar()
    }
}
