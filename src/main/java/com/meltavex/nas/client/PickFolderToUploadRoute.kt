/*
 * Composes PickFolderToUploadScreen from the entry's "action" and "back_stack" arguments.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.nas.client.ui.pick_media.PickFolderToUploadScreen

object PickFolderToUploadRoute {
    @Composable
    operator fun invoke(
        entry : NavBackStackEntry
    ){
        val arguments = entry.arguments
        // Without a bundle, action falls back to 0, the same value Bundle.getInt gives for a
        // missing key; an empty back_stack counts as none.
        PickFolderToUploadScreen(
            action = arguments?.getInt("action") ?: 0,
            backRoute = arguments?.getString("back_stack")?.takeIf { it.isNotEmpty() }
        )
    }
}
