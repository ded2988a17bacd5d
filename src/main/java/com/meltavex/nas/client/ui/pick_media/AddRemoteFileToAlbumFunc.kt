/*
 * Adds the picked media to a remote album: with no selection it shows a toast, otherwise it pops
 * back to the album media page and submits the files, refetching the album list in the callback.
 */
package com.meltavex.nas.client.ui.pick_media

import android.content.Context
import androidx.navigation.NavController
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.nas.client.viewmodel.PickMediaViewModel
import com.meltavex.nas.client.viewmodel.RemoteAlbumListViewModel
import com.meltavex.nas.client.viewmodel.RemoteAlbumViewModel
import com.meltavex.nas.client.viewmodel.RemoteFileWrapper
import com.telvevel.base.util.common.toast

/**
 * Any null collaborator silently skips its step, and a null pickVm counts as no selection.
 */
internal class AddRemoteFileToAlbumFunc(private val ctx: Context, private val albumVm: RemoteAlbumViewModel?, private val albumListVm: RemoteAlbumListViewModel?, private val pickVm: PickMediaViewModel?, private val navController: NavController?) {
    suspend operator fun invoke() {
        val currentData = pickVm?.selectedData?.value
        // Only null counts as no selection; an empty list still takes the else branch.
        if (currentData == null) {
            ctx.toast("请选中需要上传的图片/视频")
        } else {
            navController?.popBackStack(ApplicationScreen.PAGE_ALBUM_MEDIA_MAIN.info.path, false)
            // Each selected item is cast to RemoteFileWrapper, so any other type throws.
            albumVm?.addFileToAlbum(ctx, currentData.map { (it as RemoteFileWrapper).remoteFile }) {
                albumListVm?.fetchData()
            }
        }
    }
}
