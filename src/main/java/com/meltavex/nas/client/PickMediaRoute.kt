/*
 * Composes PickMediaScreen from the entry's "action", "source" and "album_id" arguments.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.nas.client.ui.pick_media.PickMediaScreen

@Suppress("NON_EXPORTABLE_TYPE")
object PickMediaRoute {
    @Composable
    operator fun invoke(
        it : NavBackStackEntry
    ){
        val arguments = it.arguments
        // Each value is null only without a bundle; a missing key reads as 0, and album_id as 0L.
        PickMediaScreen(
            arguments?.getInt("action"),
            arguments?.getInt("source"),
            arguments?.getLong("album_id")
        )
    }
}
