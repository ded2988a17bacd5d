/*
 * Shared composable lambda that fills the space it is given with the theme background colour and
 * draws NavigationBar inside that box.
 */
package com.meltavex.nas.client.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.meltavex.app_ui_base.theme.backgroundColor

/**
 * 导航栏布局。
 */
internal val navigationBarLambda: @Composable () -> Unit = {
    Box(modifier = Modifier
        .fillMaxSize()
        .background(backgroundColor), contentAlignment = Alignment.BottomCenter) {
        // The box's BottomCenter alignment keeps the bar at the foot of whatever area hosts this
        // lambda.
        NavigationBar()
    }
}
