/*
 * Draws a date header that sticks to the top of a lazily scrolled media list grouped by day, plus
 * the header row composable used both for that floating copy and for headers inside the list.
 * FloatTitleItem follows the list's first visible index, asks the view model for more data near
 * the end, and picks the header entry of the day shown at the top. It then pushes that header
 * upward as the next header scrolls in. MediaDayTitle draws the row with an optional checkbox
 * showing whether every item of the day is selected, and a click toggles the whole day through the
 * view model.
 */
package com.meltavex.nas.client.ui.pick_media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.meltavex.app_ui_base.theme.backgroundColor
import com.meltavex.nas.client.ui.widget.CheckBox
import com.meltavex.nas.client.viewmodel.BasePickViewModel
import com.meltavex.nas.client.viewmodel.IMedia
import com.telvevel.base.ui.widget.click
import kotlinx.coroutines.CoroutineScope

/**
 * Description: 跟随滑动的title
 */
@Composable
fun <T : IMedia> FloatTitleItem(
    model: BasePickViewModel<T>?,
    lazyListState: LazyListState,
    medias: List<BasePickViewModel.DateGroupMediaData<T>>,
    threshold: Int
) {
    var firstVisibleItem by remember { mutableStateOf(0) }
    LaunchedEffect(key1 = lazyListState.firstVisibleItemIndex) {
        firstVisibleItem = lazyListState.firstVisibleItemIndex
        // 当前显示范围接近数据末尾时, 拿取更多数据
        if (lazyListState.layoutInfo.visibleItemsInfo.size + firstVisibleItem > medias.size - threshold) {
            // Example: 8 visible rows, first visible 95, 110 entries, threshold 10 gives 103 >
            // 100, so a non-refresh fetch starts.
            model?.fetchAlbumData(refresh = false)
        }
    }

    // Holds the header entry (title == true) for the day at the top; it stays null until the
    // effect below finds one.
    var currentTitle by remember { mutableStateOf<BasePickViewModel.DateGroupMediaData<T>?>(null) }

    LaunchedEffect(lazyListState.firstVisibleItemIndex) {
        val dayData = medias.getOrNull(firstVisibleItem)
        if (dayData?.title == false) {
            // A non-header row of the same day as the current header keeps that header and skips
            // the linear search below.
            if (dayData.year == currentTitle?.year && dayData.month == currentTitle?.month && dayData.day == currentTitle?.day) {
                return@LaunchedEffect
            }
            // The linear scan matches year, month and day; if no header entry matches,
            // currentTitle becomes null and nothing is drawn.
            currentTitle = medias.firstOrNull { it.title && it.year == dayData?.year && it.month == dayData?.month && it.day == dayData?.day }
        } else {
            // A header row at the top, or an index past the end (null), is used directly.
            currentTitle = dayData
        }
    }

    val next = medias.getOrNull(firstVisibleItem + 1)
    val firstVisibleItemInfo = lazyListState.layoutInfo.visibleItemsInfo.getOrNull(0)
    val secondVisibleItemInfo = lazyListState.layoutInfo.visibleItemsInfo.getOrNull(1)
    // 下一个title靠近时, 将当前悬浮title向上顶出
    val offsetY = if (
        next?.title == true
        && firstVisibleItemInfo != null
        && secondVisibleItemInfo != null
        && secondVisibleItemInfo.size - (firstVisibleItemInfo.size + firstVisibleItemInfo.offset) > 0
    ) {
        // Example in px: first item size 30 at offset -10 ends at 20, second item size 30 gives 30
        // - 20 = 10, so the title moves up by 10 px converted to dp.
        with(LocalDensity.current) {
            -(secondVisibleItemInfo.size - (firstVisibleItemInfo.size + firstVisibleItemInfo.offset)).toDp()
        }
    } else {
        0.dp
    }.value.dp

    currentTitle?.also { t ->
        Box(
            modifier = Modifier.offset(y = offsetY)
        ) {
            // With no model, select is null, so isAllSelector is false unless rowData is empty,
            // where all() yields true.
            val select = model?.selectedData?.collectAsState()?.value
            MediaDayTitle(
                backgroundColor = backgroundColor.copy(alpha = 0.9f),
                isAllSelector = t.rowData.all { select?.contains(it) == true },
                data = t,
                enable = model?.singleSelected == false,
                onClick = {
                    model?.toggleMulti(t.rowData)
                }
            )
        }
    }


}

/**
 * Draws a 30dp-high day header row whose click runs onClick.
 */
@Composable
fun MediaDayTitle(
    backgroundColor: Color = Color.Transparent,
    isAllSelector: Boolean,
    data: BasePickViewModel.DateGroupMediaData<*>,
    enable: Boolean,
    onClick: suspend CoroutineScope.() -> Unit,
    rowIndex: Int = -1,
    handleFloatTitle: Boolean = false,
    lazyListState: LazyListState? = null
) {
    // In the list, the row at the first visible index is made invisible so that only the floating
    // copy shows; rows used without handleFloatTitle get 0.98.
    val alpha = if (handleFloatTitle && lazyListState != null){
        var firstVisibleItemIndex by remember { mutableStateOf(0) }
        LaunchedEffect(lazyListState.firstVisibleItemIndex) {
            firstVisibleItemIndex = lazyListState.firstVisibleItemIndex
        }
        if (rowIndex == firstVisibleItemIndex) 0f else 1f
    } else {
        0.98f
    }
    Row(
        modifier = Modifier
            .click(onClick = onClick)
            .fillMaxWidth()
            .height(30f.dp)
            .background(backgroundColor)
            .alpha(alpha),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.width(15.dp))
        // FloatTitleItem sets enable only when the model is not in single-select mode, so that
        // mode shows no checkbox.
        if (enable) {
            CheckBox(
                modifier = Modifier.padding(end = 5.dp).size(30f.dp),
                isCheck = isAllSelector
            )
        }
        // A null displayTitle leaves the row with only the spacer and the optional checkbox.
        data.displayTitle?.also {
            Text(it)
        }
    }
}
