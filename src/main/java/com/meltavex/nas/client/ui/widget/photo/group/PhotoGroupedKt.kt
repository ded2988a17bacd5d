/*
 * Renders a media list grouped by year, month or day from the view model's flow of render rows, in
 * a lazy column that ends with a footer. Each row is either a group title or group content, and
 * the group type picks the composable that draws it. Clicks, pick-mode toggles and selection
 * changes all go back to the model. For month and day grouping a floating title tracks the scroll
 * and calls for more data. For day grouping a scroll bar gets estimated pixel offsets per row and
 * a year, month and day triple per index; list, floating title and scroll bar share one
 * lazyListState.
 */
package com.meltavex.nas.client.ui.widget.photo.group

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.nas.client.ui.media.imagePadding
import com.meltavex.nas.client.ui.widget.photo.Footer
import com.meltavex.nas.client.ui.widget.photo.ListSizeInfo
import com.meltavex.nas.client.ui.widget.photo.VerticalScrollBar
import com.meltavex.nas.client.viewmodel.BaseRemoteMediaViewModel
import com.telvevel.base.ui.widget.BoxWithSize
import com.telvevel.protocol.model.response.GroupType
import com.telvevel.protocol.model.response.RenderForMediaData

/**
 * With a null model the list holds only the footer, the column count falls back to 3, and every
 * callback does nothing.
 */
@Composable
fun GroupedMediaList(
    modifier: Modifier,
    lazyListState: LazyListState,
    model: BaseRemoteMediaViewModel?,
    groupType: GroupType,
    threshold: Int,
) {
    val navController = getNavController()
    val showTitle = groupType == GroupType.MONTH || groupType == GroupType.DAY
    BoxWithSize(modifier = modifier) {
        // The width measured by BoxWithSize is in pixels and is turned into dp so it can be mixed
        // with the dp paddings below.
        val screenSize = with(LocalDensity.current) { it.width.toDp() }
        val columnCount = model?.columnSizeInRow ?: 3
        val dayGroup = groupType == GroupType.DAY
        // One imagePadding is taken off per column; for groups other than day a further 36 dp
        // (three 12 dp steps) comes off the content width.
        val width = screenSize - imagePadding * columnCount
        val contentSize = if (dayGroup) width else width - 12.dp - 12.dp - 12.dp

        // collectAsState makes the list recompose whenever the model's flow emits; a missing model
        // yields an empty list.
        val medias = model?.renderGroupData?.collectAsState()?.value ?: emptyList()
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = lazyListState,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // One slot more than the data holds the footer: at index medias.size, getOrNull gives
            // null and the Footer branch is taken.
            this.items(medias.size + 1) { index ->
                val data: RenderForMediaData? = medias.getOrNull(index)
                if (index == medias.size) {
                    Footer(model = model)
                } else if (data != null) {
                    // Titles are drawn only for month and day; a title row under year grouping
                    // matches none of the branches and draws nothing.
                    if (data.isTitle && showTitle) {
                        InternalMediaGroupTitle(
                            type = groupType,
                            item = data,
                            rowIndex = index,
                            handleFloatTitle = true,
                            lazyListState = lazyListState,
                            pickState = model?.pickState,
                            pickFilesState = model?.pickFileState,
                            onTogglePickFile = { content, isAdd ->
                                model?.toggleItem(isAdd, content)
                            }
                        )
                    } else if (!data.isTitle && groupType == GroupType.YEAR) {
                        // year
                        YearMediaGroupContent(data, contentSize) {
                            // The tapped group is handed to the model, which decides what opening
                            // it means.
                            model?.groupClick(it)
                        }
                    } else if (groupType == GroupType.MONTH) {
                        // month
                        MonthMediaGroupContent(data, contentSize) {
                            // Month content reports clicks through the same groupClick path as
                            // year content.
                            model?.groupClick(it)
                        }
                    } else if (groupType == GroupType.DAY) {
                        // day

                        val rows = if (dayGroup) columnCount else 1
                        // Inside this branch dayGroup holds, so the model's column count is what
                        // gets passed as columnCount.
                        DayMediaGroupContent(
                            columnCount = rows,
                            itemFullWidth = contentSize,
                            groupType = groupType,
                            item = data,
                            onItemClick = {
                                model?.openMediaDetail(
                                    navController = navController,
                                    file = it,
                                    firstVisibleIndex = lazyListState.firstVisibleItemIndex,
                                    firstVisibleOffset = lazyListState.firstVisibleItemScrollOffset
                                )
                            },
                            pickState = model?.pickState,
                            pickFilesState = model?.pickFileState,
                            onTogglePickMode = {
                                model?.togglePickState()
                            },
                            onTogglePickFile = { content, isAdd ->
                                model?.toggleItem(isAdd, listOf(content))
                            }
                        )
                    }
                }
            }
        }

        //floating title
        if (showTitle) {
            // The floating title reads the same list state and rows, and its loadMore asks the
            // model for data with fetchData(false), using threshold to decide when.
            FloatTitleItem(
                lazyListState = lazyListState,
                medias = medias,
                groupType = groupType,
                threshold = threshold,
                loadMore = {
                    model?.fetchData(false)
                },
                pickState = model?.pickState,
                pickFilesState = model?.pickFileState,
                onTogglePickFile = { content, isAdd ->
                    model?.toggleItem(isAdd, content)
                }
            )
        }

        if (dayGroup) {
            //scroll bar
            val density = LocalDensity.current
            // Grows by each row's height while mapping, so afterwards it holds the total list
            // height given to ListSizeInfo.
            var scrollOffset = 0F
            // Maps each list index to its top offset in pixels, estimated without measuring.
            // Inside this block dayGroup is always true, so titles count as 30 dp (a day title's
            // height) and each content row as contentSize / columnCount.
            val sizeItemMap = medias.mapIndexed { index, t ->
                val heightInFloat = if (t.isTitle) {
                    density.run {
                        if (dayGroup) 30.dp.toPx() else 71.dp.toPx()
                    }
                } else {
                    // With contentSize 300 dp and 3 columns, each content row counts as 100 dp.
                    if (dayGroup) {
                        density.run {
                            (contentSize / columnCount).toPx()
                        }
                    } else {
                        density.run {
                            contentSize.toPx()
                        }
                    }
                }
                // The offset is taken before this item's height is added, so item 0 starts at 0.
                // With a 30 dp title and then a 120 dp row, the offsets are 0 and 30 dp, and the
                // total is 150 dp.
                val res = scrollOffset
                scrollOffset += heightInFloat
                index to res
            }.toMap()
            // The trailing lambda turns a list index into year, month and day numbers for the
            // scroll bar's label.
            VerticalScrollBar(
                state = lazyListState,
                sizeInfo = ListSizeInfo(sizeItemMap, scrollOffset)
            ) {
                // getOrNull covers indexes past the data, such as the footer's; any missing item
                // or field becomes 0.
                val item = medias.getOrNull(it)
                intArrayOf(item?.data?.year ?: 0, item?.data?.month ?: 0, item?.data?.day ?: 0)
            }
        }
    }

}
