/*
 * Draws a floating group header over a lazy media list, picking the title that belongs to the
 * first visible item and pushing it up as the next title scrolls in. Two effects keyed on
 * firstVisibleItemIndex share firstVisibleItemIndexState: the first stores the index and may
 * request more data, the second reads it to resolve the header. The offset is recomputed from live
 * layout info on every recomposition.
 */
package com.meltavex.nas.client.ui.widget.photo.group

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.meltavex.app_ui_base.theme.backgroundColor
import com.telvevel.protocol.model.response.GroupType
import com.telvevel.protocol.model.response.RemoteFile
import com.telvevel.protocol.model.response.RenderForMediaData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

@Composable
fun FloatTitleItem(
    lazyListState: LazyListState,
    medias: List<RenderForMediaData>,
    groupType: GroupType?,
    threshold: Int,
    loadMore: suspend CoroutineScope.() -> Unit,
    pickState: StateFlow<Boolean>?,
    pickFilesState: StateFlow<Set<RemoteFile>>?,
    onTogglePickFile: (List<RemoteFile>, Boolean) -> Unit = { _, _ -> }
) {

    val firstVisibleItemIndexState = remember {
        mutableStateOf(0)
    }

    // Restarts, cancelling any running loadMore, whenever the first visible index changes; e.g.
    // index 90, 8 visible items, 100 medias, threshold 20 gives 98 > 80, so DAY grouping loads
    // more.
    LaunchedEffect(key1 = lazyListState.firstVisibleItemIndex) {
        firstVisibleItemIndexState.value = lazyListState.firstVisibleItemIndex
        // Request more items once the visible range gets within `threshold` of the end
        if (groupType == GroupType.DAY && firstVisibleItemIndexState.value + lazyListState.layoutInfo.visibleItemsInfo.size > medias.size - threshold) {
            loadMore()
        }
    }

    // The title being floated; while it is null nothing is drawn.
    val currentTitleState = remember {
        mutableStateOf<RenderForMediaData?>(null)
    }

    LaunchedEffect(key1 = lazyListState.firstVisibleItemIndex) {
        val currentMedia = medias.getOrNull(firstVisibleItemIndexState.value)
        // YEAR grouping never updates the title, so it keeps its initial null.
        if (groupType != GroupType.YEAR) {
            if (currentMedia?.isTitle == true) {
                currentTitleState.value = currentMedia
            } else if (currentMedia?.data?.year != currentTitleState.value?.data?.year
                || currentMedia?.data?.month != currentTitleState.value?.data?.month
                || currentMedia?.data?.day != currentTitleState.value?.data?.day
            ) {
                // A non-title item from another day triggers a search for the first title with the
                // same year, month and day; if none matches, the header becomes null.
                currentTitleState.value =
                    medias.firstOrNull {
                        it.run { isTitle && data?.year == currentMedia?.data?.year && data?.month == currentMedia?.data?.month && data?.day == currentMedia?.data?.day }
                    }
            }

        }
    }



    // Only a title directly after the first visible item starts the push.
    val nextTitle = medias.getOrNull(firstVisibleItemIndexState.value + 1)

    val firstItemInfo = lazyListState.layoutInfo.visibleItemsInfo.getOrNull(0)
    val secondItemInfo = lazyListState.layoutInfo.visibleItemsInfo.getOrNull(1)

    // Shift the floating title up while the next group's title scrolls into its place
    val offsetY =
        if (nextTitle != null && nextTitle.isTitle && firstItemInfo != null && secondItemInfo != null) {
            // f is where the first item ends in the viewport; e.g. offset -30, size 50 gives 20,
            // and a 48-pixel second item gives d = 28 pixels of upward shift.
            val f = firstItemInfo.offset + firstItemInfo.size
            val d = secondItemInfo.size - f
            if (d > 0) {
                with(LocalDensity.current) {
                    -(d.toDp())
                }
            } else {
                0.dp
            }

        } else 0.dp


    // The header is drawn at 90% opacity so rows behind it stay faintly visible.
    currentTitleState.value?.let {
        Box(modifier = Modifier.offset(y = offsetY)) {
            InternalMediaGroupTitle(
                backgroundColor = backgroundColor.copy(0.9f),
                type = groupType,
                it,
                pickState = pickState,
                pickFilesState = pickFilesState,
                onTogglePickFile = onTogglePickFile
            )
        }
    }


}
