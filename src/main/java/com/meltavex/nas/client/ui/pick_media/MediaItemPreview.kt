package com.meltavex.nas.client.ui.pick_media

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meltavex.nas.client.viewmodel.MediaDataWrapper
import com.telvevel.client.base.domain.model.MediaData

@Composable
private fun BoxScope.MediaItemPreview() {
    // Fixed 200dp sample item with no checkbox. showDateIfFirst is on so the date label can
    // render.
    MediaItem(
        modifier = Modifier.size(200.dp),
        MediaDataWrapper(
            mediaData = MediaData(
                mediaType = 1,
                dateTaken = 2000L,
            ),
            false
        ), showCheckBox = false, showDateIfFirst = true
    )
}
