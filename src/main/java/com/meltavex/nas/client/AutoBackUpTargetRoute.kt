/*
 * Composable route whose operator invoke renders AutoBackUpTargetScreen, so navigation code can
 * write AutoBackUpTargetRoute(entry) for a back-stack entry.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.nas.client.ui.setting.auto_back_up.AutoBackUpTargetScreen

/** Shows AutoBackUpTargetScreen. */
internal object AutoBackUpTargetRoute {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        AutoBackUpTargetScreen()
    }
}
