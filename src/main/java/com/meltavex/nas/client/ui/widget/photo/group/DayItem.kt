/*
 * Lays out one row of square, rectangle-clipped media tiles for a grouped photo grid. Each of the
 * columnCount slots takes the file at its index in item.data.list and hands it, with the click and
 * pick-mode callbacks and the shared pick-state flows, straight to MediaItem.
 */
package com.meltavex.nas.client.ui.widget.photo.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import com.meltavex.app_ui_base.theme.backgroundColor
import com.meltavex.nas.client.ui.media.imagePadding
import com.meltavex.nas.client.ui.widget.photo.MediaItem
import com.telvevel.protocol.model.response.GroupType
import com.telvevel.protocol.model.response.RemoteFile
import com.telvevel.protocol.model.response.RenderForMediaData
import kotlinx.coroutines.flow.StateFlow

@Composable
fun DayMediaGroupContent(
    columnCount: Int,
    itemFullWidth: Dp,
    groupType: GroupType?,
    item: RenderForMediaData,
    onItemClick: (RemoteFile) -> Unit,
    pickState: StateFlow<Boolean>?,
    pickFilesState: StateFlow<Set<RemoteFile>>?,
    onTogglePickMode: () -> Unit = {},
    onTogglePickFile: (RemoteFile, Boolean) -> Unit = {_,_,->},
) {
    Row(
        modifier = Modifier
            .padding(vertical = imagePadding)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // A columnCount of zero or less produces an empty row.
        repeat(columnCount) { index ->
            val shape =  RectangleShape
            // Only DAY groups split the width: 360.dp across 4 columns gives 90.dp squares, while
            // other types size each tile at the full itemFullWidth.
            val width = if (groupType == GroupType.DAY) itemFullWidth / columnCount else itemFullWidth
            val modifier = Modifier
                .padding(horizontal = imagePadding)
                .size(width)
                .background(color = backgroundColor, shape = shape)
                .clip(shape)
            // A list shorter than columnCount yields null for the extra slots, e.g. 2 files in 4
            // columns leave two null tiles.
            val file = item.data.list.getOrNull(index)
            // GroupType.DAY is passed here whatever groupType was given.
            MediaItem(
                modifier,
                file,
                true,
                GroupType.DAY,
                shape,
                onItemClick,
                pickState,
                pickFilesState,
                onTogglePickMode,
                onTogglePickFile,
            )
        }
    }
}
