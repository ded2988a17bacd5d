/*
 * Fills a lazy column with rows of a media grid. Each row is drawn by MediaRowItemContent with the
 * same view model, cell size, column count, file list and navigation state.
 */
package com.meltavex.nas.client.ui.widget.photo

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavController

import com.meltavex.nas.client.viewmodel.BaseRemoteMediaViewModel
import com.telvevel.protocol.model.response.RemoteFile

class MediaListContent(
    private val rowCount: Int,
    private val vm: BaseRemoteMediaViewModel?,
    private val subItemSize: Dp,
    private val columnCount: Int,
    private val medias: List<RemoteFile>,
    private val navController: NavController,
    private val lazyListState: LazyListState,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // One item beyond rowCount is added, so MediaRowItemContent draws the footer at index
        // rowCount. With 3 rows the indices run 0 to 3, and 3 is the footer.
        lazyColumn.items(rowCount + 1) { index ->
            MediaRowItemContent(
                index,
                rowCount,
                vm,
                subItemSize,
                columnCount,
                medias,
                navController,
                lazyListState,
            )
        }
    }
}
