/*
 * Draws one year group as a rounded card, with the group's first media file as the cover, a cover
 * image over it, and the year and photo count in white at the top-left. Tapping the media item
 * hands the whole group to onGroupClick.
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
import androidx.compose.ui.unit.times
import com.snowskunk.nas.client.R
import com.meltavex.nas.client.ui.widget.photo.MediaItem
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.protocol.model.response.GroupType
import com.telvevel.protocol.model.response.RenderForMediaData

/**年份列表*/
@Composable
fun YearMediaGroupContent(item: RenderForMediaData, itemFullWidth: Dp, onGroupClick: (RenderForMediaData) -> Unit) {
    // The same 9dp shape clips the box and is passed to MediaItem, so both have matching corners.
    val shape = RoundedCornerShape(9.dp)
    // Height is three quarters of the given width, so a 400dp width gives a 400×300dp card, with
    // 12dp of padding above and below.
    Box(
        Modifier
            .padding(vertical = 12.dp)
            .size(itemFullWidth, 0.75f * itemFullWidth)
            .clip(shape)
    ) {
        // Box stacks its children in order, so this item sits at the bottom. When the list is
        // empty it gets null as its file.
        MediaItem(modifier = Modifier.fillMaxSize(),
            file = item.data.list.firstOrNull(),
            type = GroupType.YEAR,
            shape = shape,
            onItemClick = {
                onGroupClick(item)
            })
        ResImage(resId = R.drawable.bg_image_cover, modifier = Modifier.fillMaxSize())
        Column(
            Modifier.padding(start = 17.dp, top = 14.dp), verticalArrangement = Arrangement.Top
        ) {
            Text(text = "${item.data.year}年", fontSize = 21.sp, color = Color.White)
            Text(text = "${item.data.count}张照片", fontSize = 13.sp, color = Color.White)
        }
    }
}
