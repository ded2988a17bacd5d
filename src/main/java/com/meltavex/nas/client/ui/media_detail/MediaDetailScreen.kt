/*
 * Full-screen media viewer screens in Compose, where the pager content sits under a top bar and a
 * bottom bar that can be hidden. PickMediaDetailScreen and ViewRemoteMediaDetailScreen each look
 * up an existing view model without creating one. They build the bar contents from that model's
 * flows and pass them, along with a MediaItemPager, to ViewMediaPage. ViewMediaPage holds the
 * single bar-visibility state, hands it to the pager content and animates both bars from it. Page
 * changes go back to the view model through updateCurrentView, and the bars read currentView to
 * show the current item's index or selection.
 */
package com.meltavex.nas.client.ui.media_detail

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.insets.LocalWindowInsets
import com.google.accompanist.insets.navigationBarsPadding
import com.google.accompanist.insets.statusBarsPadding
import com.meltavex.app_ui_base.theme.MainTextColor
import com.meltavex.app_ui_base.ui.widget.BOTTOM_BAR_HEIGHT
import com.meltavex.app_ui_base.ui.widget.CommonBackButton
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.getViewModel
import com.meltavex.nas.client.ui.pick_media.getPickAction
import com.meltavex.nas.client.viewmodel.BasePickViewModel
import com.meltavex.nas.client.viewmodel.BaseRemoteMediaViewModel
import com.meltavex.nas.client.viewmodel.IMedia
import com.meltavex.nas.client.viewmodel.PickLocalViewModel
import com.meltavex.nas.client.viewmodel.PickMediaViewModel
import com.meltavex.nas.client.viewmodel.RemoteAlbumViewModel
import com.meltavex.nas.client.viewmodel.RemoteMediaViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.TextButton
import com.telvevel.base.ui.widget.click
import kotlinx.coroutines.CoroutineScope

/**
 * A source of 0 selects PickLocalViewModel, and any other value, null included, selects
 * PickMediaViewModel. Because allowCreateNoExist is false the model can be null, so each use below
 * falls back: start page 0, not selected, a count of 0 and null pager data.
 */
@Composable
fun PickMediaDetailScreen(source: Int?) {
    val navController = getNavController()
    val pickMediaViewModel: BasePickViewModel<out IMedia>? =
        if (source == 0) {
            getViewModel<PickLocalViewModel>(allowCreateNoExist = false)
        } else {
            getViewModel<PickMediaViewModel>(allowCreateNoExist = false)
        }

    // A solid dark bar background replaces ViewMediaPage's default of half-transparent black.
    val backgroundColor = Color(0xFF373737)


    // The pager opens on this page index, or on page 0 when there is no view model.
    val initView = pickMediaViewModel?.initView ?: 0

    // The toggle block looks up its view model with the same source rule, so it acts on the same
    // model type that this screen reads.
    val toggleItemClickBlock = getToggleItemClickBlock(source)

    // The confirm action depends on the model's action and the source. The top bar button invokes
    // it.
    val pickDataAction = getPickAction(pickMediaViewModel?.action, source)

    ViewMediaPage(
        barBgColor = backgroundColor,
        topBar = {
            CommonBackButton(color = Color.White) { navController?.popBackStack() }
            if (pickMediaViewModel?.action == 0) {
                // The title appears only when action is 0. The same check switches the button
                // label between its two texts.
                Text(
                    text = "请选择存放位置",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            TextButton(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(horizontal = 10.dp)
                    .fillMaxHeight(), onClick = {
                    pickDataAction.invoke()
                }, text = if (pickMediaViewModel?.action == 0) {
                    "下一步"
                } else {
                    "确定"
                }, textColor = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Normal
            )
        },
        bottomBar = {
            val selectedData =
                pickMediaViewModel?.selectedData?.collectAsState()?.value
            val currentIndex =
                pickMediaViewModel?.currentView?.collectAsState()?.value ?: 0
            Box(
                modifier = Modifier
                    .click(ripple = false, onClick = toggleItemClickBlock)
                    .padding(start = 15.dp, end = 30.dp)
                    .fillMaxHeight(),
                contentAlignment = Alignment.Center
            ) {

                // selectedData and currentView are both collected in this bottomBar lambda. A
                // change to either one recomposes it and recomputes isSelected, which swaps the
                // checkbox icon for the page now shown.
                val isSelected = pickMediaViewModel?.isSelected(currentIndex) ?: false
                AnimatedVisibility(
                    visible = true,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    Icon(
                        painter = painterResource(
                            id = if (isSelected) {
                                R.drawable.ic_check_box_checked_2
                            } else {
                                R.drawable.ic_check_box_unchecked_2
                            }
                        ), tint = Color.Unspecified, contentDescription = null
                    )
                }
            }
            Text(
                text = "已选中 ${selectedData?.size ?: 0} 项",
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 13.sp
            )
        }) { barVisible ->
        MediaItemPager(
            initView,
            barVisible,
            pickMediaViewModel?.groupedData?.collectAsState()?.value
        ) { page ->
            pickMediaViewModel?.updateCurrentView(page)
        }
    }
}

// Toggles the selection of the item currently shown in the pager
@Composable
private fun getToggleItemClickBlock(source: Int?): suspend CoroutineScope.() -> Unit {
    // Both branches build the same block and differ only in the view model type. The block reads
    // currentView.value when it runs, not when it is composed, so a tap always toggles the page
    // shown at that moment. getOrNull makes it do nothing when the index is past the end, for
    // example index 0 on empty groupedData. The let makes it do nothing when there is no view
    // model.
    return if (source == 0) {
        val pickMediaViewModel = getViewModel<PickLocalViewModel>(allowCreateNoExist = false)
        val toggleBlock: suspend CoroutineScope.() -> Unit = {
            pickMediaViewModel?.let { pickVM ->
                val currentCpaturer = pickVM.currentView.value
                pickVM.groupedData.value.getOrNull(currentCpaturer)
                    ?.let {
                        pickVM.toggle(it)
                    }
            }
        }
        toggleBlock
    } else {
        val pickMediaViewModel = getViewModel<PickMediaViewModel>(allowCreateNoExist = false)
        val toggleBlock: suspend CoroutineScope.() -> Unit = {
            pickMediaViewModel?.let { pickVM ->
                val currentCpaturer = pickVM.currentView.value
                pickVM.groupedData.value.getOrNull(currentCpaturer)
                    ?.let {
                        pickVM.toggle(it)
                    }
            }
        }
        toggleBlock
    }
}

/**
 * The content lambda gets the MutableState rather than a plain Boolean, so pager content can flip
 * bar visibility and both bars animate in response.
 */
@Composable
fun ViewMediaPage(
    barBgColor: Color = Color.Black.copy(alpha = 0.5f),
    topBar: @Composable BoxScope.() -> Unit,
    bottomBar: @Composable BoxScope.() -> Unit,
    content: @Composable BoxScope.(barVisible: MutableState<Boolean>) -> Unit
) {
    Box(
        modifier = Modifier
            .background(Color.Black)
            .fillMaxSize()
    ) {
        // Bars start visible. The state is remembered, so it survives recomposition of this
        // screen.
        val barsVisible = remember { mutableStateOf(true) }
        // Content is placed before the bars in the Box, so the bars draw on top of it.
        content(barsVisible)
        val alpha =
            animateFloatAsState(targetValue = (if (barsVisible.value) 1f else 0f))
        // When hidden, the top bar slides up by TOP_BAR_HEIGHT while fading, and the bottom bar
        // slides down by BOTTOM_BAR_HEIGHT plus the navigation bar inset below it, off the screen;
        // the same alpha animation drives both bars.
        val topBarOffset =
            animateDpAsState(targetValue = (if (barsVisible.value) 0.dp else -TOP_BAR_HEIGHT))
        // The background is applied before statusBarsPadding, so the bar colour also fills the
        // status bar area. The full bar height is TOP_BAR_HEIGHT plus that inset. When hidden it
        // moves up by TOP_BAR_HEIGHT, and the alpha fading to 0 covers the rest.
        Box(
            modifier = Modifier
                .alpha(alpha.value)
                .offset(x = 0.dp, y = topBarOffset.value)
                .background(barBgColor)
                .statusBarsPadding()
                .fillMaxWidth()
                .height(TOP_BAR_HEIGHT)
        ) {
            topBar()
        }
        // The navigation bar inset is converted from pixels to dp at the current density. For
        // example, 48 px at density 2 gives 24 dp, so the hidden offset is BOTTOM_BAR_HEIGHT + 24
        // dp. That equals the bar's full height, since navigationBarsPadding adds the inset below
        // the bar content.
        val navBarBottom =
            with(LocalDensity.current) { LocalWindowInsets.current.navigationBars.bottom.toDp() }
        val bottomBarOffset =
            animateDpAsState(targetValue = (if (barsVisible.value) 0.dp else BOTTOM_BAR_HEIGHT + navBarBottom))
        // The bar is aligned to the bottom of the outer Box. Its background is applied before the
        // padding, so it extends under the navigation bar.
        Box(
            modifier = Modifier
                .alpha(alpha.value)
                .offset(x = 0.dp, y = bottomBarOffset.value)
                .align(Alignment.BottomCenter)
                .background(barBgColor)
                .navigationBarsPadding()
                .fillMaxWidth()
                .height(BOTTOM_BAR_HEIGHT)
        ) {
            bottomBar()
        }
    }
}

/**
 * vmName must equal the fully qualified class name of RemoteMediaViewModel or
 * RemoteAlbumViewModel. Any other value, null included, shows an error text and returns before any
 * view model lookup.
 */
@Composable
fun ViewRemoteMediaDetailScreen(vmName: String?) {
    val navController = getNavController()

    if (vmName != RemoteMediaViewModel::class.java.name && vmName != RemoteAlbumViewModel::class.java.name) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "error for vm name: $vmName", color = MainTextColor)
        }
        return
    }

    // After the name check, the else branch can only be the album name, so it resolves
    // RemoteAlbumViewModel. The lookup can still return null.
    val viewModel: BaseRemoteMediaViewModel? =
        if (vmName == RemoteMediaViewModel::class.java.name) {
            getViewModel<RemoteMediaViewModel>(allowCreateNoExist = false)
        } else {
            getViewModel<RemoteAlbumViewModel>(allowCreateNoExist = false)
        }

    // The title index below is currentView + 1, so zero-based page 2 of 10 items shows "3/10".
    // With no view model, the title shows "1/0".
    val initView = viewModel?.initView ?: 0
    // The top bar collects data only for its size, while the pager shows dataWrapper. The title
    // count and the pages come from different flows.
    ViewMediaPage(
        topBar = {
            val size = viewModel?.data?.collectAsState()?.value?.size ?: 0
            val currentIndex = (viewModel?.currentView?.collectAsState()?.value ?: 0) + 1
            CommonBackButton(color = Color.White) { navController?.popBackStack() }
            Text(
                modifier = Modifier.align(Alignment.Center),
                text = "$currentIndex/${size}",
                color = Color.White,
                fontSize = 20.sp
            )
        },
        bottomBar = {
            RemoteFileBottomBar(vmName)
        }) { barVisible ->
        MediaItemPager(
            initView,
            barVisible,
            viewModel?.dataWrapper?.collectAsState()?.value
        ) { page ->
            viewModel?.updateCurrentView(page)
        }
    }
}
