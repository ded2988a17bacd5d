/*
 * Composable route that renders AlbumByLocationScreen; invoke lacks the operator modifier, so
 * callers must write AlbumByLocationRoute.invoke(entry) explicitly.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.nas.client.ui.album.AlbumByLocationScreen

/** Shows AlbumByLocationScreen. */
internal object AlbumByLocationRoute {
    @Composable
    fun invoke(entry: NavBackStackEntry) {
        AlbumByLocationScreen()
    }
}
