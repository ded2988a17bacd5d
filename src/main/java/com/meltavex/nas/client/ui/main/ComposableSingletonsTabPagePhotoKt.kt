/*
 * Shared composable lambdas for the photo tab: one draws nothing, and the other builds one pager
 * page from its index.
 */
package com.meltavex.nas.client.ui.main

import androidx.compose.runtime.Composable
import com.google.accompanist.pager.PagerScope
import com.meltavex.nas.client.ui.main.album.AlbumSubTabPage
import com.meltavex.nas.client.ui.main.photo.PhotoSubTabPage

internal val tabPagePhotoLambda1: @Composable () -> Unit = {}

internal val tabPagePhotoLambda2: @Composable PagerScope.(Int) -> Unit = {
    if (it == 0) {
        PhotoSubTabPage()
    } else {
        AlbumSubTabPage()
    }
}
