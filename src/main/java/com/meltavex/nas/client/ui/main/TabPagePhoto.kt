/*
 * Builds the photo tab screen: a two-page horizontal pager (photos and albums) under a small
 * animated tab row, with a top bar, a pick-mode top bar and a space selector popup drawn over it.
 * TabPagePhoto gets both view models and binds the main view model's current space and sync state
 * into the media view model. It then reads the media view model's flows (pick state, popup flag,
 * data, current space) to drive the children. Entering pick mode collapses the tab row and turns
 * off swiping. The visible sub-tab is written back to the media view model so the pager can reopen
 * on it.
 */
package com.meltavex.nas.client.ui.main

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.insets.statusBarsPadding
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.PagerState
import com.google.accompanist.pager.pagerTabIndicatorOffset
import com.google.accompanist.pager.rememberPagerState
import com.meltavex.app_ui_base.theme.MainColor
import com.meltavex.app_ui_base.theme.MainTextColor
import com.meltavex.app_ui_base.theme.SecondColor2
import com.meltavex.app_ui_base.theme.SecondTextColor
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT
import com.meltavex.app_ui_base.viewmodel.getViewModel
import com.meltavex.nas.client.ui.main.album.AlbumSubTabPage
import com.meltavex.nas.client.ui.main.photo.PhotoSubTabPage
import com.meltavex.nas.client.ui.main.photo.PhotoTopBar
import com.meltavex.nas.client.ui.media.SpaceSelectorPop
import com.meltavex.nas.client.ui.widget.photo.PickPhotoTopBar
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.meltavex.nas.client.viewmodel.RemoteMediaViewModel
import kotlinx.coroutines.launch

@OptIn(ExperimentalPagerApi::class)
@Composable
fun TabPagePhoto(){
    val mainVM = getViewModel<MainViewModel>()
    val mediaVM = getViewModel<RemoteMediaViewModel>()
    // This runs on every recomposition, not once. If either view model is null, null values are
    // passed or nothing is bound.
    mediaVM?.apply {
        bindSpace(mainVM?.currentSpace)
        bindSyncState(mainVM?.syncState)
    }
    // Children are drawn in order: the tab column, then the top bars over it, then the popup above
    // both.
    Box(modifier = Modifier.fillMaxSize()){
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .fillMaxSize()
                .padding(top = TOP_BAR_HEIGHT),
            verticalArrangement = Arrangement.Top
        ) {
            // initialPage is only used when the pager state is first remembered. Without a media
            // view model it starts at page 0.
            val prState = rememberPagerState(pageCount = 2, initialPage = mediaVM?.subTabIndex?:0)
            // Writing the page back on each recomposition keeps subTabIndex in step with swipes
            // and taps, so a freshly created pager state restores the same page.
            mediaVM?.subTabIndex = prState.currentPage
            TabRow(prState, 2)
            Spacer(Modifier.fillMaxWidth().height(1.dp).background(SecondColor2))
            // The value is inverted: true means not picking, which enables dragging. A missing
            // view model or flow also gives true.
            val pickState = mediaVM?.pickState?.collectAsState()?.value?.not()?:true
            TabPagePhotoPager(this, prState, pickState)
        }
        Box(modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()){
            val isPopShow = mediaVM?.spacePopFlag?.collectAsState()?.value?:false
            val data = mediaVM?.data?.collectAsState()?.value
            PhotoTopBar(isPopShow) {
                mediaVM?.togglePopFlag()
            }
            // The item count comes from the current data list and is 0 when there is none.
            PickPhotoTopBar(mediaVM?.pickState, mediaVM?.pickFileState, data?.size?:0, {
                mediaVM?.togglePickState()
            }, {
                mediaVM?.toggleAllSelect()
            })
        }
        // This collects the same flag as the top bar. Closing the popup toggles it on the media
        // view model, but choosing a space goes through the main view model.
        val showSpacePop = mediaVM?.spacePopFlag?.collectAsState()?.value?:false
        val spaceName = mediaVM?.currentSpace?.collectAsState()?.value
        SpaceSelectorPop(showSpacePop, spaceName, { mediaVM?.togglePopFlag() }, {
            mainVM?.changeMediaSpace(it)
        })
    }
}

@OptIn(ExperimentalPagerApi::class)
@Composable
private fun TabPagePhotoPager(scope: ColumnScope, state: PagerState, pickState: Boolean) {
    // The ColumnScope is needed for weight(1f), which makes the pager fill the height left under
    // the tab row. With dragEnabled false, pick mode cannot swipe to the other page.
    HorizontalPager(
        state = state,
        modifier = with(scope) { Modifier.fillMaxWidth().weight(1f) },
        dragEnabled = pickState) { page ->
        when(page){
            0-> PhotoSubTabPage()
            1-> AlbumSubTabPage()
        }
    }
}

@OptIn(ExperimentalPagerApi::class)
@Composable
private fun TabRow(state: PagerState, pageCount: Int) {
    val mediaVM = getViewModel<RemoteMediaViewModel>()
    val isTabShow = mediaVM?.pickState?.collectAsState()?.value?.not()?:true
    // The height animates between 30dp and 0dp, so the row collapses smoothly when pick mode
    // starts instead of vanishing.
    val tabHeight: Dp by animateDpAsState(if(isTabShow) 30.dp else 0.dp)
    val scope = rememberCoroutineScope()
    TabRow(
        selectedTabIndex = state.currentPage,
        modifier = Modifier
            .padding(start = 3.dp)
            .size(width = 100.dp, height = tabHeight),
        backgroundColor = Color.Transparent,
        indicator = { tabPositions ->
            TabRowDefaults.Indicator(
                Modifier
                    .pagerTabIndicatorOffset(state, tabPositions)
                    .padding(horizontal = 12.dp),
                height = 1.dp,
                color = MainColor
            )
        },
        divider = {},
        tabs = {
            repeat(pageCount) {
                val isSelected = state.currentPage == it
                val modifier = Modifier
                    .padding(horizontal = 12.dp)
                    .widthIn(max = 100.dp)
                // A tab counts as selected only at the full 30dp height. Mid-animation, say at
                // 15dp, no tab is selected.
                Tab(selected = isSelected && tabHeight == 30.dp, onClick = {
                    scope.launch { state.animateScrollToPage(it) }
                }, modifier) {
                    // Index 0 gets the first title and every other index gets the second.
                    val title = if (it == 0) "照片" else "相册"
                    Text(
                        text = title,
                        color = if (isSelected) MainTextColor else SecondTextColor,
                        fontSize = 13.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        })
}
