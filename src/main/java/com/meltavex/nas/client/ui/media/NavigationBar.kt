/*
 * Draws a bottom bar: a thin divider above a row of equal-width tabs, with a photo-pick action bar
 * laid over the bottom center of the same area. Tapping a tab runs the caller's suspend handler in
 * a coroutine tied to this composition. The tab equal to the given page is highlighted. The action
 * bar gets its RemoteMediaViewModel from the navigation back stack, using a shared record in
 * BaseViewModel so later compositions look up the entry already stored there.
 */
package com.meltavex.nas.client.ui.media

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import com.google.accompanist.insets.navigationBarsPadding
import com.meltavex.app_ui_base.theme.MainTheme
import com.meltavex.app_ui_base.theme.dividerColor
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.ui.widget.BOTTOM_BAR_HEIGHT
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.ui.widget.photo.PickPhotoBottomBar
import com.meltavex.nas.client.viewmodel.RemoteMediaViewModel
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun NavigationBar(
    page: MediaTabPage? = MediaTabPhoto.INSTANCE,
    onTabClick: suspend CoroutineScope.(MediaTabPage) -> Unit = {}
) {
    // Coroutines launched here are cancelled once NavigationBar leaves the composition, so a slow
    // handler stops when the bar goes away.
    val coroutineScope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding(start = true, end = true, bottom = true)
            .height(BOTTOM_BAR_HEIGHT),
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(dividerColor)
        )
        Box(Modifier
            .fillMaxSize()
            .weight(1f)
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Each tab gets weight 1f, so the row splits its width evenly: with four pages,
                // each gets a quarter. A null page matches no tab, so nothing is highlighted.
                TabPageKt.getAllPageInAlbumScreen().forEach { tabPage ->
                    NavigationItem(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(1f)
                            .click {
                                // The handler takes a CoroutineScope as its receiver, so the
                                // launched scope is passed to it explicitly as this.
                                coroutineScope.launch { onTabClick(this, tabPage) }
                            },
                        icon = tabPage.icon,
                        title = tabPage.title,
                        isSelected = tabPage == page
                    )
                }
            }
            Box(Modifier.align(Alignment.BottomCenter)) {
                val navController = getNavController()
                // The branches are checked in order. With no controller or no current route there
                // is no view model. A recorded entry that is destroyed also gives none. A live
                // recorded entry is reused. In every other case a new instance is made and
                // recorded.
                val viewModel = let {
                    val recordInfo = BaseViewModel.record[RemoteMediaViewModel::class.java.name]
                    val navBackEntry = navController?.currentBackStackEntry?.destination?.route
                    // getBackStackEntry throws when the recorded route is not on the back stack.
                    // runCatching turns that into null, which sends the lookup to the else branch.
                    val backStackEntry: NavBackStackEntry? = if (recordInfo != null && navBackEntry != null) kotlin.runCatching {
                        navController?.getBackStackEntry(recordInfo.screen)
                    }.getOrNull() else null
                    when {
                        navController == null -> null
                        navBackEntry == null -> null
                        backStackEntry?.maxLifecycle == Lifecycle.State.DESTROYED -> null
                        // Scoping hiltViewModel to the recorded entry returns the instance owned
                        // by that entry, not one owned by the current screen.
                        backStackEntry != null -> kotlin.runCatching { hiltViewModel<RemoteMediaViewModel>(backStackEntry) }.getOrNull()
                        else -> kotlin.runCatching {
                            // Without a usable recorded entry, the view model is scoped to the
                            // current owner. The current route and the instance's hashCode are
                            // then stored, so later compositions find this entry.
                            hiltViewModel<RemoteMediaViewModel>()
                        }.getOrNull()
                            ?.also {
                                BaseViewModel.record[RemoteMediaViewModel::class.java.name] =
                                    BaseViewModel.Companion.RecordInfo(navBackEntry, it.hashCode())
                            }
                    }
                }
                val context = LocalContext.current
                val currentNavController = getNavController()
                // If the view model is null, the bar gets a null pick state and delete does
                // nothing.
                PickPhotoBottomBar(
                    viewModel?.pickState,
                    onDeleteClick = {
                        viewModel?.deleteRemoteFile(context,viewModel.pickFileState.value.toList())
                    },
                    onMoveClick = {
                        currentNavController.navigateTo(
                            ApplicationScreen.PAGE_UPLOAD_PICK_FOLDER.info,
                            mapOf(
                                "action" to 1,
                                "back_stack" to ""
                            )
                        )
                    }
                )
            }
        }
    }
}


@Composable
fun NavigationItem(
    modifier: Modifier,
    @DrawableRes icon: Int,
    title: String,
    isSelected: Boolean = false
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon and the label share one color: the theme's main color when selected, light grey
        // when not.
        val colorI = if (isSelected) mainColor else Color(0xFFD8D8D8)
        ResImage(
            modifier = Modifier.height(27.dp),
            resId = icon,
            tint = colorI
        )
        Spacer(Modifier.height(3.dp))
        Text(text = title, color = colorI, fontSize = 10.sp)
    }
}


@Preview
@Composable
fun PreviewNavigationBar() {
    // The preview uses the default arguments: the photo tab is selected and tab taps do nothing.
    MainTheme {
        NavigationBar()
    }
}
