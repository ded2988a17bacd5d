/*
 * Renders a date-grouped media picker as a lazy column whose entries are either a date title row
 * or a row of up to colCount square thumbnails, then overlays a floating title and a scrollbar and
 * asks the view model for more data near the end. MediaList owns the one LazyListState and shares
 * it with Item, FloatTitleItem, VerticalScrollBar and HandleLoadMore. Selection state comes from
 * the view model's selectedData flow, and taps go back through openMediaDetail, toggle or
 * toggleMulti.
 */
package com.meltavex.nas.client.ui.pick_media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.nas.client.ui.media.imagePadding
import com.meltavex.nas.client.ui.widget.photo.ListSizeInfo
import com.meltavex.nas.client.ui.widget.photo.VerticalScrollBar
import com.meltavex.nas.client.viewmodel.BasePickViewModel
import com.meltavex.nas.client.viewmodel.IMedia
import com.telvevel.base.ui.widget.BoxWithSize
import com.telvevel.base.ui.widget.click

@Composable
private fun <T : IMedia> HandleLoadMore(
    model: BasePickViewModel<T>?,
    state: LazyListState,
    list: List<BasePickViewModel.DateGroupMediaData<T>>
) {
    model?.let { model ->
        if (model.enableLoadMore) {
            // The end of the visible window is the first visible index plus the number of visible
            // entries.
            val firstVisibleItemIndex = state.firstVisibleItemIndex
            val visibleItemIndex = firstVisibleItemIndex + state.layoutInfo.visibleItemsInfo.size
            // Fires when the window reaches the last five entries: with 100 entries, first visible
            // 90 and 6 visible gives 96 > 95, so a fetch starts.
            if (visibleItemIndex > list.size - 5) {
                // Keyed on visibleItemIndex, so while near the end the fetch is launched again
                // each time that index changes.
                LaunchedEffect(visibleItemIndex) {
                    model.fetchAlbumData(false)
                }
            }
        }
    }
}

@Composable
fun <T : IMedia> Item(
    model: BasePickViewModel<T>?,
    data: BasePickViewModel.DateGroupMediaData<T>,
    state: LazyListState? = null,
    index: Int
) {
    val navController = getNavController()
    val selectedData = model?.selectedData?.collectAsState()?.value
    // Falls back to three columns when there is no view model, matching the fallback in MediaList.
    val colCount = model?.columnSizeInRow ?: 3
    if (!data.title) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 1.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Loops over the full column count rather than rowData, so a short last row is padded
            // with Spacers and its cells keep the same width.
            for (i in 0 until colCount) {
                val item = data.rowData.getOrNull(i)
                // weight(1f) with aspectRatio(1f) makes each cell a square one column wide.
                val modifier = Modifier
                    .padding(horizontal = 1.dp)
                    .weight(1f)
                    .aspectRatio(1f)
                if (item != null) {
                    MediaItem(
                        modifier = modifier.click {
                            model?.openMediaDetail(navController, item)
                        },
                        item = item,
                        isSelected = selectedData?.contains(item) ?: false,
                        isScrollInProgress = state?.isScrollInProgress ?: false,
                    ) {
                        model?.toggle(it)
                    }
                } else {
                    Spacer(modifier)
                }
            }
        }
    } else {
        // 日期处理 item
        val isSelectable = model?.singleSelected == false
        // all() on an empty rowData returns true, so a title with no media shows as fully
        // selected.
        val isSelected = data.rowData.all { selectedData?.contains(it) ?: false }
        MediaDayTitle(
            enable = isSelectable,
            isAllSelector = isSelected,
            data = data,
            onClick = { model?.toggleMulti(data.rowData) },
            rowIndex = index,
            handleFloatTitle = true,
            lazyListState = state,
        )
    }
}

@Composable
fun <T : IMedia> MediaList(
    modifier: Modifier,
    viewModel: BasePickViewModel<T>?,
    list: List<BasePickViewModel.DateGroupMediaData<T>>
) {
    val state = rememberLazyListState()
    val colCount = viewModel?.columnSizeInRow ?: 3
    BoxWithSize(modifier) { size ->
        LazyColumn(
            Modifier.fillMaxSize(),
            state = state,
        ) {
            items(list.size) {
                val data = list.getOrNull(it)
                if (data != null) {
                    Item(viewModel, data, state, it)
                }
            }
        }
        // 浮动 title
        FloatTitleItem(
            viewModel,
            state,
            list,
            5
        )
        // 滚动条位置信息：每一项的起始偏移与总高度
        val dp = with(LocalDensity.current) { size.width.toDp() } - imagePadding * 3
        val density = LocalDensity.current
        // Each index maps to the sum of heights before it: title, row, row with 100 dp rows gives
        // offsets 0, 50 and 150 dp and a total of 250 dp, all in pixels.
        val offsets = LinkedHashMap<Int, Float>()
        var totalHeight = 0f
        list.forEachIndexed { index, date ->
            val itemHeight = with(density) { (if (date.title) 50.dp else dp / colCount).toPx() }
            offsets[index] = totalHeight
            totalHeight += itemHeight
        }

        val listSizeInfo = ListSizeInfo(offsets, totalHeight)
        // Maps an entry index to year, month and day for the scrollbar, using zeros for an index
        // outside the list.
        VerticalScrollBar(state, listSizeInfo) {
            val group = list.getOrNull(it)
            intArrayOf(group?.year ?: 0, group?.month ?: 0, group?.day ?: 0)
        }
        HandleLoadMore(viewModel, state, list)
    }
}
