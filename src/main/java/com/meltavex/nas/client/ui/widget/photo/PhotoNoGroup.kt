/*
 * Shows a media grid with no group headers and a vertical scroll bar beside it. MediaNoGroup reads
 * the view model's file list and splits it into rows of columnSizeInRow cells. It asks for more
 * data when the visible rows near the end of the list, and gives the scroll bar the pixel offset
 * of each row. MediaItem draws one cell: tap, long-press and pick gestures, a duration strip for
 * videos, and a selection overlay while pick mode is on. PreviewLongList is a fixed three-column
 * screen of 1000 labels that drives the same scroll bar.
 */
package com.meltavex.nas.client.ui.widget.photo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Image

import com.google.accompanist.insets.statusBarsPadding
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.nas.client.ui.media.imagePadding
import com.meltavex.nas.client.ui.widget.CheckBox
import com.meltavex.nas.client.util.paintData
import com.meltavex.nas.client.viewmodel.BaseRemoteMediaViewModel
import com.telvevel.base.ui.widget.BoxWithSize
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click
import com.telvevel.base.util.common.toast
import com.telvevel.protocol.model.response.GroupType
import com.telvevel.protocol.model.response.RemoteFile

import kotlinx.coroutines.flow.StateFlow

/**
 * Draws one grid cell, or an empty Spacer of the same size when file is null. All pick-mode UI
 * depends on the two optional StateFlows, so callers that pass neither never see selection
 * controls.
 */
@Composable
fun MediaItem(
    modifier: Modifier,
    file: RemoteFile? = null,
    imgVisible: Boolean = true,
    type: GroupType? = null,
    shape: Shape = RectangleShape,
    onItemClick: (RemoteFile) -> Unit,
    pickState: StateFlow<Boolean>? = null,
    pickFilesState: StateFlow<Set<RemoteFile>>? = null,
    onTogglePickMode: () -> Unit = {},
    onToggleClick: (RemoteFile, Boolean) -> Unit = { _, _ -> }
) {
    // MediaNoGroup passes null for cells past the end of the list, so a short last row keeps its
    // layout.
    if (file == null) {
        // 空元素，通常为占位
        Spacer(modifier)
    } else {
        Box(modifier, contentAlignment = Alignment.TopStart) {
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(file) {
                        // pointerInput is keyed on file, so the gesture handler restarts when a
                        // recycled cell shows another file and the lambdas do not call back with
                        // the old one. A long press first toggles pick mode and then reports the
                        // file as selected.
                        detectTapGestures(
                            onLongPress = {
                                onTogglePickMode()
                                onToggleClick(file, true)
                            },
                            onTap = { onItemClick(file) }
                        )
                    }
                    .bgClickable(Color(0xFFD8D8D8), shape),
                contentAlignment = Alignment.TopStart
            ) {
                // With imgVisible false only the grey bgClickable background shows.
                if (imgVisible) {
                    Image(
                        painter = file.paintData(),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                }

                if (file.isVideo) {
                    // A null type, which is what MediaNoGroup passes, passes this check, so
                    // ungrouped cells show the duration strip.
                    if (type != GroupType.YEAR && type != GroupType.MONTH) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth()
                                .height(18.dp)
                                .background(
                                    Brush.verticalGradient(
                                        0f to Color(0x66D8D8D8),
                                        0.5f to Color(0x66787878),
                                        1f to Color(0x66000000)
                                    )
                                )
                                .padding(horizontal = 7.dp),
                            contentAlignment = Alignment.BottomEnd
                        ) {
                            // A missing extra or duration becomes 0 and shows "0:00". Minutes are
                            // not wrapped into hours: 125000 ms gives "2:05" and 3700000 ms gives
                            // "61:40".
                            val duration: Long = file.extra?.duration ?: 0
                            val mins = duration / 1000 / 60
                            val ms = duration / 1000 % 60
                            val timeText = "$mins:${"%02d".format(ms)}"
                            Text(

                                timeText,
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
            // 多选模式：选中遮罩与勾选框
            if (type != GroupType.YEAR && type != GroupType.MONTH)
                // A null pickState counts as false, so the overlay and checkbox only appear while
                // the flow holds true.
                if (pickState?.collectAsState()?.value == true) {
                    // Selection is matched by path, not by object equality, so a different
                    // RemoteFile instance with the same path counts as selected.
                    val selected = pickFilesState?.collectAsState()
                        ?.value?.any { it.path == file.path } ?: false

                    // Fades a 30% black layer over the whole cell for selected files.
                    AnimatedVisibility(
                        selected,
                        enter = fadeIn(), exit = fadeOut()
                    ) {
                        Box(
                            Modifier
                                .fillMaxSize()
                                .background(Color.Black.copy(alpha = 0.3f))
                        )
                    }
                    // With fillMaxHeight and aspect ratio 0.5 this column is half as wide as the
                    // cell is tall, which is the right half of a square cell.
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .fillMaxHeight()
                            .aspectRatio(.5f)
                    ) {
                        // A square as wide as that column, so the top-right quarter of a square
                        // cell is the tap target. Each tap reports the opposite of the current
                        // selection.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f)
                                .click(ripple = false) {
                                    onToggleClick(file, !selected)
                                }
                        ) {
                            // The checkbox is 30dp and pinned to the top-right corner, with
                            // padding that keeps it off the left and bottom edges of the tap
                            // target.
                            CheckBox(
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(start = 10.dp, bottom = 10.dp)
                                    .size(30.dp), selected
                            )
                        }
                    }

                }
        }
    }
}

/**
 * Lays out the files as fixed-height rows in a LazyColumn, loads more as the user scrolls, and
 * builds the offset table that the scroll bar needs.
 */
@Composable
fun MediaNoGroup(
    modifier: Modifier,
    model: BaseRemoteMediaViewModel?,
    lazyListState: LazyListState,
    minUnloadRows: Int,
) {
    val navCtr = getNavController()
    BoxWithSize(modifier) { itemRealSize ->
        val files = model?.data?.collectAsState()?.value ?: emptyList()
        // Falls back to 3 columns when there is no model.
        val numbers = model?.columnSizeInRow ?: 3
        // 先计算图片总行数
        val extra = if (files.size % numbers == 0) 0 else 1
        // Rounds up so a partial last row still counts: 10 files in 3 columns give 3 + 1 = 4 rows.
        val rows = files.size / numbers + extra
        // This is roughly the index just past the last visible row.
        val currentPosition = lazyListState.firstVisibleItemIndex +
                lazyListState.layoutInfo.visibleItemsInfo.size
        // Once the visible rows reach the last minUnloadRows rows, a fetch runs; for example, with
        // 20 rows and minUnloadRows 5 this happens when currentPosition passes 15. The effect is
        // keyed on currentPosition, so it runs again every time that value changes while the
        // condition holds. An empty list gives 0 rows, so with a positive minUnloadRows the fetch
        // starts at once.
        if (currentPosition > rows - minUnloadRows) {
            LaunchedEffect(currentPosition) {
                fetchMediaNoGroupData(model)
            }
        }
        val density = LocalDensity.current
        // The container width less one imagePadding per column, shared equally. Each cell's end
        // padding is inside its width, so the cells of a row add up to the container width minus
        // numbers × imagePadding.
        val itemWidth = (with(LocalDensity.current) { itemRealSize.width.toDp() } -
                imagePadding * numbers.toFloat()) / numbers.toFloat()
        // The row pitch in pixels is the cell height plus the Row's bottom padding. It is
        // recomputed only when density or cell width changes.
        val rowHeight = remember(density, itemWidth) { with(density) { (imagePadding + itemWidth).toPx() } }
        // An extra 50dp is added to the total height given to the scroll bar.
        val bottomSpace = remember { with(density) { 50.dp.toPx() } }
        // 每行顶部的像素偏移
        val offsets = LinkedHashMap<Int, Float>()
        for (i in 0 until rows) {
            // Each row starts one pitch below the one before: with a 300px pitch, row 2 starts at
            // 600px. The table is rebuilt on every recomposition.
            offsets[i] = i * rowHeight
        }
        // The total scroll height is all rows plus bottomSpace.
        val info = ListSizeInfo(offsets, rowHeight * rows + bottomSpace)

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = lazyListState,
        ) {
            items(rows) { index ->
                Row(
                    Modifier.padding(bottom = imagePadding),
                ) {
                    for (j in 0 until numbers) {
                        val adjustModifier = Modifier
                            .width(itemWidth)
                            .height(itemWidth)
                            .let {
                                // Only the last column has no end gap.
                                if (j != numbers - 1)
                                    it.padding(end = imagePadding)
                                else it
                            }
                        // The grid passes no type and no pick flows, so its cells never show
                        // selection UI. Clicks go to the MediaDetailOpener built from the model,
                        // the nav controller and the list state.
                        MediaItem(
                            adjustModifier,
                            files.getOrNull(index * numbers + j),
                            true,

                            null,
                            onItemClick = MediaDetailOpener(model, navCtr, lazyListState)
                        )
                    }
                }
            }
        }
        // 设置滚动条
        VerticalScrollBar(lazyListState, info) { row ->
            // The bubble shows the date of the row's first file, 0 for any missing part.
            val file = files.getOrNull(row * numbers)
            // Row 4 with 3 columns reads files[12].
            intArrayOf(file?.year ?: 0, file?.month ?: 0, file?.day ?: 0)
        }
    }
}

/**
 * Preview screen with a fixed three-column grid and the scroll bar.
 */
@Composable
fun PreviewLongList() {
    val list = remember { List(1000) { "$it" } }
    val state: LazyListState = rememberLazyListState()
    BoxWithSize(Modifier
        .statusBarsPadding()
        .fillMaxSize()) { size ->
        val itemSize = (with(LocalDensity.current) { size.width.toDp() } - imagePadding * 3f) / 3
        LazyColumn(modifier = Modifier.fillMaxSize(), state = state) {
            // Rounds up: 1000 labels give 333 + 1 = 334 rows.
            val count = (list.size / 3) + if (list.size % 3 == 0) 0 else 1
            items(count) { index ->
                Row() {
                    // All three cells in a row show the row index, not a list entry.
                    Surface(
                        Modifier
                            .size(itemSize)
                            .padding(end = imagePadding)
                    ) {
                        Text(index.toString())
                    }
                    Surface(
                        Modifier
                            .size(itemSize)
                            .padding(end = imagePadding)
                    ) {
                        Text(index.toString())
                    }
                    Surface(
                        Modifier
                            .size(itemSize)
                            .padding(end = imagePadding)
                    ) {
                        Text(index.toString())
                    }
                }
            }
        }

        val context = LocalContext.current
        val density = LocalDensity.current
        // The row pitch in pixels, the same formula as rowHeight in MediaNoGroup.
        val pre = remember(density, itemSize) {
            with(density) { (imagePadding + itemSize).toPx() }
        }
        // Waits for a measurement that gives a positive cell size before building the scroll info.
        if(itemSize > 0.dp){
            val info = remember(pre) {
                // Adds one offset for each of the 1000 list entries, keyed by entry index, not by
                // the 334 rows.
                val offsets = (0..list.lastIndex).associateWith {
                    (it * pre)
                }
                // With a 100px pitch this shows "99900.0/100000.0".
                toast(context, "${offsets.entries.last().value}/${list.size * pre}")
                ListSizeInfo(offsets, pre * list.size)
            }
            // The scroll-bar bubble gets 0, 0 and the row index.
            VerticalScrollBar(state = state, sizeInfo = info) { intArrayOf(0, 0, it) }
        }

    }
}
