/*
 * Draws one lazy-list item as either the footer or a full-width row of square cells of side
 * subItemSize, padded by imagePadding. Each file that exists becomes a MediaItem. Its callbacks
 * open the file's detail, toggle pick mode and change its selection through the view model. The
 * view model's pick state and picked files are passed in for display, and both are null when there
 * is no view model.
 */
package com.meltavex.nas.client.ui.widget.photo

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavController

import com.meltavex.nas.client.ui.media.imagePadding
import com.meltavex.nas.client.viewmodel.BaseRemoteMediaViewModel
import com.telvevel.protocol.model.response.RemoteFile

// One grid row of media items; the item after the last row shows the footer.
@Composable
internal fun LazyItemScope.MediaRowItemContent(
    index: Int,
    rowCount: Int,
    vm: BaseRemoteMediaViewModel?,
    subItemSize: Dp,
    columnCount: Int,
    medias: List<RemoteFile>,
    navController: NavController,
    lazyListState: LazyListState,
) {
    if (index == rowCount) {
        Footer(vm)
    } else {
        Row(
            modifier = Modifier
                .padding(vertical = imagePadding)
                .fillMaxWidth()
                .height(subItemSize),
            verticalAlignment = Alignment.Top,
        ) {
            for (i in 0 until columnCount) {
                // Files fill rows left to right: with 4 columns, row 2 cell 1 is index 9. A short
                // last row leaves its remaining cells empty.
                val media: RemoteFile? = medias.getOrNull(index * columnCount + i)
                val modifier = Modifier
                    .padding(horizontal = imagePadding)
                    .size(subItemSize)
                if (media != null) {
                    MediaItem(
                        modifier = modifier,
                        file = media,
                        onItemClick = MediaDetailOpener(vm, navController, lazyListState),
                        pickState = vm?.pickState,
                        pickFilesState = vm?.pickFileState,
                        onTogglePickMode = MediaPickToggleAction(vm),
                        onToggleClick = MediaItemToggleSelection(vm),
                    )
                } else {
                    // The spacer uses the same size and padding as a filled cell, so the cells of
                    // a short row stay aligned with the columns above.
                    Spacer(modifier = modifier)
                }
            }
        }
    }
}
