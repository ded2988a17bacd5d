/*
 * Renders a month group as a rounded tile whose height is three quarters of its width. The tile
 * shows the group's first media file as a cover, draws a cover image over it, and puts the photo
 * count in the top-left corner. Tapping the cover passes the whole group to the caller.
 */
package com.meltavex.nas.client.ui.widget.photo.group

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.snowskunk.nas.client.R
import com.meltavex.nas.client.ui.media.imagePadding
import com.meltavex.nas.client.ui.widget.photo.MediaItem
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.protocol.model.response.GroupType
import com.telvevel.protocol.model.response.RenderForMediaData

import kotlin.collections.firstOrNull

@Composable
fun MonthMediaGroupContent(
    item: RenderForMediaData,
    itemFullWidth: Dp,
    onGroupClick: (RenderForMediaData) -> Unit
) {
    val cornerShape = RoundedCornerShape(9.dp)
    // The padding comes before size and clip, so it sits outside the clipped area. For example, an
    // itemFullWidth of 200 dp gives a 200 by 150 dp tile.
    Box(
        modifier = Modifier
            .padding(vertical = imagePadding)
            .size(itemFullWidth, itemFullWidth * 0.75f)
            .clip(cornerShape)
    ) {
        // firstOrNull gives null when the group's list is empty. The click reports the whole
        // group, not the single file.
        MediaItem(
            modifier = Modifier.fillMaxSize(),
            file = item.data.list.firstOrNull(),
            type = GroupType.MONTH,
            shape = cornerShape,
            onItemClick = { onGroupClick(item) }
        )
        // This is drawn after MediaItem, so it lies over the photo.
        ResImage(
            modifier = Modifier.fillMaxSize(),
            resId = R.drawable.bg_image_cover
        )

        Column(
            modifier = Modifier.padding(start = 17.dp, top = 14.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // The label uses item.data.count, not the length of the list.
            Text(
                text = "${item.data.count}张照片",
                color = Color.White,
                fontSize = 16.sp
            )
        }
    }
}
