/*
 * Composable route whose operator invoke renders ShareSpaceScreen, so navigation code can write
 * ShareSpaceRoute(entry) for a back-stack entry.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.nas.client.ui.share_space.ShareSpaceScreen

/** Shows ShareSpaceScreen. */
internal object ShareSpaceRoute {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        ShareSpaceScreen()
    }
}
