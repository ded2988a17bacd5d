/*
 * Shows the main home screen for this route without reading anything from the navigation entry.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.meltavex.nas.client.ui.main.MainScreen

/**
 * 首页
 */
internal object ComposableSingletonsApplicationPage24 {
    @Composable
    fun invoke(
        it: NavBackStackEntry
    ) {
        MainScreen()
    }
}
