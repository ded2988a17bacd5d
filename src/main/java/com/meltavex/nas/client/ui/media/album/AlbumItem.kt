/*
 * Renders the cells of an album grid laid out two tiles per row, in which the first slot of the
 * whole grid is an "add album" tile and every album is shifted one slot along. AlbumRowItem works
 * out, for one row, which album index each of its two columns shows and hands that column to
 * AddAlbumItem, AlbumItem or an empty Spacer. Both tile composables draw a square clickable box
 * with captions underneath and pass their suspend click handlers to click.
 */
package com.meltavex.nas.client.ui.media.album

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.nas.client.util.paintData
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.protocol.model.response.RemoteAlbum
import kotlinx.coroutines.CoroutineScope

/**
 * Square white tile with an add icon and a fixed caption; onItemClick is passed to click as is,
 * with no album argument.
 */
@Composable
fun AddAlbumItem(modifier: Modifier, onItemClick: suspend CoroutineScope.() -> Unit) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier.fillMaxWidth()
                .aspectRatio(1f)
                .bgClickable(
                    color = Color.White,
                    shape = RoundedCornerShape(5.dp)
                )
                .click(onClick = onItemClick),
            contentAlignment = Alignment.Center
        ) {
            ResImage(
                modifier = Modifier.size(30.dp),
                resId = R.drawable.ic_add_no_outline
            )
        }
        Text(
            text = "新建相册",
            modifier = Modifier.padding(top = 6.dp),
            fontSize = 13.sp,
            color = mainTextColor
        )
    }
}

/**
 * Square tile for one album, captioned with the album's name and then its count followed by a
 * fixed suffix.
 */
@Composable
fun AlbumItem(
    modifier: Modifier,
    album: RemoteAlbum,
    onItemClick: suspend CoroutineScope.(RemoteAlbum) -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Box stacks its children in order, so the placeholder icon is drawn first and the cover
        // image is painted over it.
        Box(
            modifier = Modifier.fillMaxWidth()
                .aspectRatio(1f)
                .bgClickable(
                    color = Color(0xFFEAEAEA),
                    shape = RoundedCornerShape(5.dp)
                )
                .click { onItemClick(album) },
            contentAlignment = Alignment.Center
        ) {
            ResImage(
                modifier = Modifier.size(34.dp),
                resId = R.drawable.ic_img_place_holder
            )
            // Cover image: first file of the album drawn over the placeholder
            Image(
                painter = album.list?.firstOrNull().paintData(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        Text(
            text = album.name,
            modifier = Modifier.padding(top = 6.dp),
            color = mainTextColor,
            fontSize = 13.sp
        )
        Text(
            text = "${album.count}张照片",
            modifier = Modifier.padding(top = 2.dp),
            color = secondTextColor,
            fontSize = 12.sp
        )
    }
}

/**
 * Lays out one row of the grid from the full album list, so callers need ceil((list.size + 1) / 2)
 * rows to show every album.
 */
@Composable
fun AlbumRowItem(
    rowIndex: Int,
    list: List<RemoteAlbum>,
    onAddClick: suspend CoroutineScope.() -> Unit,
    onItemClick: suspend CoroutineScope.(RemoteAlbum) -> Unit
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp).padding(bottom = 20.dp).fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        repeat(2) {
            // The first slot of the first row (index -1) holds the "add album" item
            val albumIndex = rowIndex * 2 - 1 + it
            // Worked example: row 0 gives indices -1 and 0, row 1 gives 1 and 2, and row 2 gives 3
            // and 4. With four albums, index 4 is past the end, so getOrNull returns null.
            val album = list.getOrNull(albumIndex)
            // weight comes before padding, so each column gets an equal half and the 8dp sits
            // inside it. With the row's 12dp, that leaves 20dp at the outer edges and 16dp between
            // the two tiles.
            val modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
            if (albumIndex < 0) AddAlbumItem(modifier, onAddClick)
            else {
                // The Spacer keeps the same weighted modifier, so a lone last album stays half
                // width instead of stretching across the row.
                if (album == null) Spacer(modifier)
                else AlbumItem(
                    modifier = modifier,
                    album = album,
                    onItemClick = onItemClick
                )
            }
        }
    }
}
