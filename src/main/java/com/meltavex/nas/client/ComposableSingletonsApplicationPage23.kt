/*
 * Shows the my-device screen for this route; the navigation entry is accepted, but none of its
 * arguments are read.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.meltavex.nas.client.ui.device.MyDeviceScreen

/**
 * 我的设备
 */
internal object ComposableSingletonsApplicationPage23 {
    @Composable
    fun invoke(
        it: NavBackStackEntry
    ) {
        MyDeviceScreen()
    }
}
