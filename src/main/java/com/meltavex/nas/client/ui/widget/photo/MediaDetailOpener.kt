/*
 * Opens a tapped file's detail view through the view model, passing the navigation controller and
 * the list's current scroll position.
 */
package com.meltavex.nas.client.ui.widget.photo

import androidx.compose.foundation.lazy.LazyListState
import androidx.navigation.NavController

import com.meltavex.nas.client.viewmodel.BaseRemoteMediaViewModel
import com.telvevel.protocol.model.response.RemoteFile

class MediaDetailOpener(
    private val vm: BaseRemoteMediaViewModel?,
    private val navController: NavController?,
    private val lazyListState: LazyListState,
) : (RemoteFile?) -> Unit {
    override fun invoke(file: RemoteFile?) {
        // The first visible index and its pixel offset are read when the tap happens, so the
        // scroll spot is current. A null view model skips the call.
        vm?.openMediaDetail(
            navController,
            file,
            lazyListState.firstVisibleItemIndex,
            lazyListState.firstVisibleItemScrollOffset
        )
    }
}
