/*
 * Shows a space picker that slides down from the top over a dimmed, tappable backdrop and lists
 * the user's spaces. The list comes from a MainViewModel found through the navigation back stack,
 * falling back to a preview list and then to an empty list. Each row compares its name with the
 * current space to show a check mark. A share space instead shows a button that opens the
 * share-space settings while sharing is off, and its row does not react to taps.
 */
package com.meltavex.nas.client.ui.widget

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.app_ui_base.widget.CommonPreView
import com.meltavex.nas.client.domain.model.isShareSpace
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.CommonButton
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.client.base.domain.model.UserSpace
import kotlinx.coroutines.CoroutineScope

/** Name prefix of the preview's extra shared spaces, after the share-space paths ("/share_…"). */
private const val SPACE_PREFIX_SHARE = "share_"

@Composable
fun PreviewSpaceSelector() {
    CommonPreView(true) {
        // The preview list only appears when no MainViewModel space list can be obtained, since it
        // comes second in SpaceSelector's fallback order.
        SpaceSelector(
            visible = true, onItemClick = {}, close = {}, previewSpaceList = listOf(
                UserSpace("个人空间1"),
                UserSpace("个人空间2"),
                UserSpace("${SPACE_PREFIX_SHARE}共享空间1"),
                UserSpace("${SPACE_PREFIX_SHARE}共享空间2"),
            ),
        )
    }
}

// 按导航记录取得 MainViewModel，取不到时返回 null
@Composable
private fun mainViewModel(): MainViewModel? {
    val navController = getNavController() ?: return null
    val vmName = MainViewModel::class.java.name
    val info = BaseViewModel.record[vmName]
    // The route is required even when a record exists, so a missing current destination returns
    // null before any lookup.
    val route = navController.currentBackStackEntry?.destination?.route ?: return null
    if (info != null) {
        // getBackStackEntry throws when the recorded screen is no longer on the stack; that case
        // is caught and falls through to the current-entry lookup below.
        val backStackEntry = try {
            navController.getBackStackEntry(info.screen)
        } catch (e: Exception) {
            null
        }
        if (backStackEntry != null) {
            // A destroyed entry must not create or return a view model, so the caller gets null
            // and renders without one.
            if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) return null
            return runCatching { hiltViewModel<MainViewModel>(backStackEntry) }.getOrNull()
        }
    }
    // With no usable record, the view model is scoped to the current entry and recorded under this
    // route and its hash code, so later calls from other screens reuse that entry.
    return runCatching { hiltViewModel<MainViewModel>() }.getOrNull()?.also {
        BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode())
    }
}

@Composable
private fun SpaceItem(
    item: UserSpace,
    isSelected: Boolean,
    onClick: suspend CoroutineScope.() -> Unit,
) {
    val viewModel = mainViewModel()
    // The button shows for a share space when sharing is disabled, and also when the view model or
    // its setting is unavailable, because the missing value defaults to true; for example, a null
    // setting gives null, which becomes true.
    val showEnableButton = if (item.isShareSpace()) {
        val setting = viewModel?.setting?.collectAsState()?.value
        setting?.shareSpaceEnable?.not() ?: true
    } else false
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .bgClickable(Color.White)
            .click(!showEnableButton, onClick = onClick)
    ) {
        Text(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 34.dp),
            text = item.name,
            color = mainTextColor,
            fontSize = 13.sp,
        )
        // The enable button takes precedence, so a selected share space with sharing off shows the
        // button rather than the check mark.
        if (showEnableButton) {
            val navController = getNavController()
            CommonButton(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 14.dp)
                    .height(28.dp),
                backgroundColor = mainColor,
                text = "启用",
                textModifier = Modifier.padding(horizontal = 18.dp),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                onClick = {
                    navController.navigateTo(ApplicationScreen.PAGE_SETTING_SHARE_SPACE.info)
                },
            )
        } else if (isSelected) {
            ResImage(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 14.dp)
                    .size(24.dp),
                resId = R.drawable.ic_checked, tint = mainColor,
            )
        }
    }
}

@Composable
fun SpaceSelector(
    modifier: Modifier = Modifier,
    visible: Boolean = false,
    current: UserSpace? = null,
    onItemClick: suspend CoroutineScope.(UserSpace) -> Unit,
    close: () -> Unit,
    previewSpaceList: List<UserSpace>? = null,
) {
    val mainVM = mainViewModel()
    // 空间选择器
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // 背景蒙板
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // 背景蒙板
            Spacer(
                modifier = Modifier
                    .fillMaxSize()
                    .bgClickable(Color.Black.copy(alpha = 0.6f))
                    .click(onClick = { close() })
            )
        }
        // 选择框
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RectangleShape)
        ) {
            // The panel slides in and out by its own full height upward; the clipped parent box
            // hides it while it is above the top edge.
            AnimatedVisibility(
                visible = visible,
                enter = slideInVertically {
                    -it
                },
                exit = slideOutVertically {
                    -it
                },
            ) {
                // Selection is by name equality, so two spaces with the same name would both show
                // as checked, and a null current checks nothing unless a name is null.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top
                ) {
                    (mainVM?.spaceList?.collectAsState()?.value
                        ?: previewSpaceList
                        ?: listOf()).forEachIndexed { _, space ->
                        SpaceItem(space, space.name == current?.name, onClick = {
                            onItemClick(space)
                        })
                    }
                }
            }
        }
    }
}
