/*
 * Lays out location albums in a two-column grid. AlbumRowItem takes a flat album list and a row
 * number, picks that row's two albums by index, and hands each to LocationAlbumItem.
 * LocationAlbumItem draws a square clickable cover with the album name and photo count beneath it.
 * The suspend click callback passes through both functions unchanged and receives the clicked
 * album.
 */
package com.meltavex.nas.client.ui.album

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.snowskunk.nas.client.R
import com.meltavex.nas.client.util.paintData
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.protocol.model.response.RemoteAlbum
import com.telvevel.protocol.model.response.RemoteFile
import kotlinx.coroutines.CoroutineScope

@Composable
fun AlbumRowItem(
    rowIndex: Int,
    list: List<RemoteAlbum>,
    onItemClick: suspend CoroutineScope.(RemoteAlbum) -> Unit
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 0.dp)
            .padding(top = 20.dp)
            .wrapContentHeight()
            .fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        // Slot n of the row reads list index rowIndex * 2 + n, so rowIndex 3 shows indices 6 and
        // 7; getOrNull yields null past the end of the list instead of throwing.
        repeat(2) { n ->
            val item = list.getOrNull(n + rowIndex * 2)
            // Both slots get weight 1f, so the two cells always split the row width equally.
            val modifier = Modifier
                .wrapContentHeight()
                .weight(1f)
                .padding(horizontal = 8.dp)
            // When the list has an odd length, the last row's second slot is filled by a Spacer
            // with the same weighted modifier, so the lone album stays half-width instead of
            // stretching.
            if (item == null) {
                Spacer(
                    modifier = modifier
                )
            } else {
                LocationAlbumItem(
                    modifier,
                    item,
                    onItemClick
                )
            }
        }
    }
}

@Composable
fun LocationAlbumItem(
    modifier: Modifier,
    album: RemoteAlbum,
    onItemClick: suspend CoroutineScope.(RemoteAlbum) -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // aspectRatio(1f) makes the cover a square whose side equals the column width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .bgClickable(Color(0xFFEAEAEA), RoundedCornerShape(5.dp))
                .click(onClick = {
                    onItemClick(album)
                }),
            contentAlignment = Alignment.Center
        ) {
            // The placeholder is drawn before the cover Image, so the cover paints over it. The
            // placeholder stays visible only where the cover draws nothing.
            ResImage(
                modifier = Modifier.size(34.dp),
                resId = R.drawable.ic_img_place_holder
            )
            // The cover comes from the album's first file; a null or empty list passes null to
            // paintData.
            Image(
                painter = album.list?.firstOrNull().paintData(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        Text(
            modifier = Modifier.padding(top = 6.dp),
            text = album.name,
            color = Color.Unspecified,
            fontSize = 14.sp
        )

        // Shows the count followed by a fixed photo label, in smaller grey text under the name.
        Text(
            modifier = Modifier.padding(top = 2.dp),
            text = "${album.count}张照片",
            color = Color(0xFF7F7F7F),
            fontSize = 12.sp
        )
    }
}
