/*
 * Composable route that renders AlbumScreen; invoke is not declared operator, so it must be called
 * by name.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.nas.client.ui.album.AlbumScreen

/** Shows AlbumScreen. */
internal object AlbumRoute {
    @Composable
    fun invoke(entry: NavBackStackEntry) {
        AlbumScreen()
    }
}
