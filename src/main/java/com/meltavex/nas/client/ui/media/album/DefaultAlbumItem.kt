/*
 * Lays out a list of remote albums as a titled grid of four equal-width cells per row, each
 * showing an icon picked from the album's subtype above its name. DefaultAlbumItem builds the rows
 * and pads short rows with spacers. DefaultAlbumSubItem draws one cell, and tapping a cell passes
 * that album to onItemClick.
 */
package com.meltavex.nas.client.ui.media.album

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.secondTextColor
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.protocol.model.response.RemoteAlbum
import kotlinx.coroutines.CoroutineScope

@Composable
fun DefaultAlbumItem(
    defaultAlbum: List<RemoteAlbum>,
    onItemClick: suspend CoroutineScope.(RemoteAlbum) -> Unit
) {
    Column(
        Modifier.fillMaxWidth(),
        Arrangement.Top,
        Alignment.Start
    ) {
        Text(
            text = "分类相册",
            modifier = Modifier.padding(start = 20.dp, top = 10.dp),
            color = secondTextColor,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(5.dp))
        // Four albums per row; missing cells are filled with spacers to keep the grid aligned
        val rowCount = defaultAlbum.size / 4 + if (defaultAlbum.size % 4 > 0) 1 else 0
        // Rounds up so a partial last row is still drawn: 9 albums give 9 / 4 = 2 plus 1 for the
        // remainder, so 3 rows, and the last row has one album and three spacers. An empty list
        // gives 0 rows, so only the title and gap show.
        repeat(rowCount) { rowIndex ->
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.Start,
                Alignment.Top
            ) {
                repeat(4) { index ->
                    val album = defaultAlbum.getOrNull(rowIndex * 4 + index)
                    // Spacers and album cells share this weighted modifier, so empty cells take
                    // the same width and the real albums in a short row stay aligned with the rows
                    // above.
                    val modifier = Modifier
                        .weight(1f)
                        .padding(10.dp)
                    if (album == null) {
                        Spacer(modifier = modifier)
                    } else {
                        // The click lambda captures this cell's album, so the callback receives
                        // the album that was tapped.
                        DefaultAlbumSubItem(modifier = modifier.click { onItemClick(album) },
                            album = album)
                    }
                }
            }
        }
    }
}

@Composable
private fun DefaultAlbumSubItem(modifier: Modifier, album: RemoteAlbum) {
    Column(
        modifier,
        Arrangement.Top,
        Alignment.CenterHorizontally
    ) {
        // Any subtype other than the four listed, including an unexpected value, falls back to the
        // live photo icon.
        val iconResId = when(album.subType) {
            "screen_shot" -> R.drawable.ic_album_screen_shot
            "gif" -> R.drawable.ic_album_gif
            "video" -> R.drawable.ic_album_video
            "location" -> R.drawable.ic_album_location
            else -> R.drawable.ic_album_live_photo
        }
        // A fixed height with FillHeight scaling keeps every icon the same height, whatever the
        // drawable's own size.
        ResImage(
            Modifier.height(30.dp),
            resId = iconResId,
            contentScale = ContentScale.FillHeight
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = album.name,
            color = secondTextColor,
            fontSize = 12.sp
        )
    }
}
