package com.meltavex.nas.client.ui.main.album

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.meltavex.nas.client.ui.media.album.AlbumList

/**
 * 相册子页
 */
internal val AlbumSubTabPage = @Composable {
    // Composable lambda value; the album list fills the whole page.
    AlbumList(modifier = Modifier.fillMaxSize())
}
