/*
 * Shows a list of media items as full-screen pages swiped horizontally inside a VideoProvider. The
 * current page is reported through updateTabIndex whenever it changes, so the caller's index stays
 * in step. Tapping any page flips the shared barVisibleState, and each page picks an image or
 * video view from the item's type.
 */
package com.meltavex.nas.client.ui.media_detail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import com.google.accompanist.insets.navigationBarsPadding
import com.google.accompanist.insets.statusBarsPadding
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.rememberPagerState
import com.meltavex.app_ui_base.widget.video.VideoProvider
import com.meltavex.nas.client.viewmodel.IMedia

@ExperimentalPagerApi
@Composable
fun <T : IMedia> MediaItemPager(
    initIndex: Int,
    barVisibleState: MutableState<Boolean>,
    list: List<T>?,
    updateTabIndex: suspend (Int) -> Unit,
) {
    // With a null list the pager has zero pages and starts at page 0, so initIndex only takes
    // effect once data exists.
    val state = rememberPagerState(
        pageCount = list?.size ?: 0,
        initialPage = if (list != null) initIndex else 0
    )
    VideoProvider {
        val tabIndex = state.currentPage
        // Keyed on the page, so the suspend callback runs on first composition and again after
        // each page change, cancelling the previous run.
        LaunchedEffect(key1 = tabIndex) {
            updateTabIndex(tabIndex)
        }
        // True only when the pager rests exactly on a page; an offset of 0.3 mid-swipe gives
        // false, which VideoDetail receives.
        var isScrollEnd = state.currentPageOffset == 0f
        HorizontalPager(
            state = state,
        ) {
            // Shared by the Box tap detector and ImageItem, so both tap paths toggle the same
            // bars.
            val toggleBar = { _: Offset -> barVisibleState.value = !barVisibleState.value }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(state) {
                        detectTapGestures(onTap = toggleBar)
                    }
                    .statusBarsPadding()
                    .navigationBarsPadding(),
                contentAlignment = Alignment.Center
            ) {
                // getOrNull turns an index past the list end into a blank page instead of an
                // exception.
                var media = list?.getOrNull(it)
                var type = media?.type ?: -1
                var mediaW = media?.mediaW ?: 0
                var mediaH = media?.mediaH ?: 0
                var mod = Modifier.align(Alignment.Center).fillMaxSize()
                // Type 0 is an image and 1 a video, while any other type leaves the page blank.
                if (media == null) {
                    Spacer(modifier = Modifier.fillMaxSize())
                } else if (type == 0) {
                    ImageItem(mod, item = media, onTap = toggleBar)
                } else if (type == 1) {
                    VideoDetail(mod, media, isScrollEnd, toggleBar, barVisibleState.value)
                }
            }

        }
    }

}
