/*
 * Draws one media grid cell over a cropped thumbnail: an upload mark at top left when flagged, a
 * faint dark overlay that fades in and out with selection, a bottom duration bar for videos, and a
 * checkbox tap area at top right. Children stack in declaration order inside one Box, so later
 * layers paint over earlier ones. The cell keeps no selection state of its own: the caller
 * supplies isSelected, and a hit on the tap area hands the item to onToggleClick.
 */
package com.meltavex.nas.client.ui.pick_media

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meltavex.app_ui_base.widget.CommonPreView
import com.meltavex.nas.client.ui.widget.CheckBox
import com.meltavex.nas.client.util.paintData
import com.meltavex.nas.client.viewmodel.IMedia
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage

/**
 * Generic over IMedia, so the callback hands back the caller's own item type without a cast.
 */
@Composable
fun <T : IMedia> MediaItem(
    modifier: Modifier,
    item: T,
    isSelected: Boolean,
    isScrollInProgress: Boolean = false,
    onToggleClick: suspend (T) -> Unit = {},
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Crop scaling fills the whole cell, and the light gray background shows wherever the
        // painter leaves pixels undrawn.
        Image(
            painter = item.paintData(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFEBEBEB)),
            contentScale = ContentScale.Crop,
        )
        // Lands in the top-left corner because the outer Box aligns unplaced children to TopStart.
        if (item.uploadMark) {
            ResImage(
                modifier = Modifier
                    .padding(horizontal = 6.dp, vertical = 9.dp)
                    .size(width = 19.dp, height = 16.dp),
                resId = R.drawable.ic_sync_complete_mark,
            )
        }
        // Selection changes fade the overlay in or out rather than switching it on or off at once.
        AnimatedVisibility(
            visible = isSelected,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Box(
                Modifier.fillMaxSize()
            ) {
                // Alpha is applied before the background, so the black fill is drawn at 10%
                // opacity over the thumbnail.
                Box(
                    Modifier
                        .fillMaxSize()
                        .alpha(0.1f)
                        .background(Color.Black)
                )
            }
        }
        if (item.isVideo) {
            // The color stops carry an alpha of 0x66, about 40%, and darken from transparent at
            // the top edge to black at the bottom, behind the white duration text.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(24.dp)
                    .background(
                        brush = Brush.verticalGradient(
                            colorStops = *arrayOf(
                                0.0f to Color.Transparent,
                                0.1f to Color(0x66D8D8D8),
                                0.5f to Color(0x66787878),
                                1f to Color(0x66000000),
                            )
                        )
                    )
                    .padding(horizontal = 7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ResImage(
                    modifier = Modifier
                        .padding(start = 8.dp, end = 5.dp)
                        .size(15.dp),
                    resId = R.drawable.ic_play_video
                )
                // With a duration of 125400, seconds is 125, min is 2 and sec is 5, so the label
                // reads "2:05". Minutes are not folded into hours, so 3725000 gives "62:05".
                val seconds = item.duration / 1000
                val min = seconds / 60
                val sec = seconds % 60
                // Only the seconds are zero-padded to two digits, while minutes print with however
                // many digits they have.
                val duration: String =
                    min.toString() + ":" + if (sec < 10) "0$sec" else sec.toString()
                Text(
                    text = duration,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        } //底部
        // An aspect ratio of 0.5 makes this column half as wide as the cell is tall. The inner
        // square tap area takes that width, so on a square cell it covers the top-right quarter.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .fillMaxHeight()
                .aspectRatio(0.5f),
        ) {
            // Square tap area at the top of the column that toggles the selection
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .click { onToggleClick(item) }
            ) {
                // Only displays isSelected, since taps are handled by the enclosing tap area.
                CheckBox(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(start = 10.dp, bottom = 10.dp)
                        .size(30.dp),
                    isCheck = isSelected
                )
            }
        } //上部
    }
}

@Composable
fun PreViewMediaItem() {
    CommonPreView {
    }
}
