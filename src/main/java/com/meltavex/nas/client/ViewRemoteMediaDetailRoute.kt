package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.nas.client.ui.media_detail.ViewRemoteMediaDetailScreen

/** Shows ViewRemoteMediaDetailScreen for the "vm_name" argument of the entry. */
internal object ViewRemoteMediaDetailRoute {
    /**
     * Not operator: call as ViewRemoteMediaDetailRoute.invoke(entry).
     */
    @Composable
    fun invoke(entry: NavBackStackEntry) {
        // Missing arguments or a missing "vm_name" key reach the screen as null.
        ViewRemoteMediaDetailScreen(entry.arguments?.getString("vm_name"))
    }
}
