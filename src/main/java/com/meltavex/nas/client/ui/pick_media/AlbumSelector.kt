/*
 * A drop-down album picker that sits below the top bar. AlbumSelectorPop takes its visibility from
 * the view model's spacePopFlag, falling back to previewPopVisible and then to false. When
 * visible, a dimmed backdrop fades in and a column of album rows slides down from above. Tapping
 * the backdrop toggles the flag, while tapping a row switches the album and then closes the pop.
 * AlbumItem draws each row as a square thumbnail, a label and a check mark.
 */
package com.meltavex.nas.client.ui.pick_media

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meltavex.app_ui_base.theme.backgroundColor
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT
import com.meltavex.app_ui_base.widget.CommonPreView
import com.meltavex.nas.client.util.paintData
import com.meltavex.nas.client.viewmodel.BasePickViewModel
import com.meltavex.nas.client.viewmodel.IMedia
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage

import com.snowskunk.nas.client.R

import kotlinx.coroutines.CoroutineScope

/**
 * onClick is a suspend lambda with a CoroutineScope receiver, handed straight to click.
 */
@Composable
private fun <T : IMedia> AlbumItem(
    item: BasePickViewModel.AlbumData<T>,
    isSelected: Boolean,
    onClick: suspend CoroutineScope.() -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(64.dp)
            .bgClickable(Color.White)
            .click(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Copying into a local val lets the null check smart-cast data for the paintData call.
        val data = item.data
        if (data != null) {
            Image(
                painter = data.paintData(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxHeight()
                    .aspectRatio(1f),
                contentScale = ContentScale.Crop
            )
        } else {
            // The placeholder keeps the same square footprint as the thumbnail, so labels line up
            // across rows with and without a cover.
            Spacer(
                modifier = Modifier
                    .fillMaxHeight()
                    .aspectRatio(1f)
                    .background(backgroundColor)
            )
        }
        // The label uses full-width parentheses, so name "Camera" with count 12 shows
        // "Camera（12）". weight(1f) takes the remaining width, which pins the check mark to the
        // right edge.
        Text(
            text = item.name + "（${item.count}）",
            modifier = Modifier
                .padding(start = 8.dp)
                .weight(1f),
            color = mainTextColor,
            fontSize = 14.sp
        )
        if (isSelected) {
            ResImage(
                modifier = Modifier
                    .padding(end = 14.dp)
                    .size(24.dp),
                R.drawable.ic_checked,
                tint = mainColor
            )
        }
    }
}

@Composable
fun <T : IMedia> AlbumSelectorPop(
    viewModel: BasePickViewModel<T>? = null,
    previewPopVisible: Boolean? = null
) {
    // The flag is collected only when a viewModel exists. With no viewModel and previewPopVisible
    // true, visible is true. With both null, visible is false.
    val spacePopVisibleFlag = viewModel?.spacePopFlag?.collectAsState()?.value
    val visible = spacePopVisibleFlag ?: previewPopVisible ?: false
    Box(modifier = Modifier
        .padding(top = TOP_BAR_HEIGHT)
        .fillMaxSize()) {
// 背景遮罩层
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // With a null viewModel, the click on the backdrop does nothing.
            Spacer(
                modifier = Modifier
                    .fillMaxSize()
                    .bgClickable(Color.Black.copy(alpha = 0.6f))
                    .click(onClick = {
                        viewModel?.togglePopFlag()
                    })
            )
        }

        // Clipping stops the list from being drawn outside this box while it slides in from above.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RectangleShape)
        ) {
            // Offsets of -it start and end the column one full height above its resting place.
            AnimatedVisibility(
                visible = visible,
                enter = slideInVertically(initialOffsetY = { -it }),
                exit = slideOutVertically(targetOffsetY = { -it })
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top
                ) {
                    // These flows are collected inside the animated content, so only while the
                    // column is composed.
                    val albums = viewModel?.allAlbum?.collectAsState()?.value
                    val selected = viewModel?.album?.collectAsState()?.value
                    albums?.forEach {
                        // The !! holds because rows exist only when albums came from a non-null
                        // viewModel. The album is changed before the pop is closed.
                        AlbumItem(item = it, isSelected = it == selected, onClick = {
                            viewModel!!.changeAlbum(it)
                            viewModel.togglePopFlag(false)
                        })
                    }
                }
            }
        }
    }

}

@Preview
@Composable
fun PreviewAlbumSelector() {
    // The preview passes empty content, so it draws none of the selector.
    CommonPreView(true) {
    }
}
