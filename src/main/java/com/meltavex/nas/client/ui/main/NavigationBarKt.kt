/*
 * Draws the main screen's bottom bar: a thin divider above a row of equal-width tabs, one per page
 * from TabPageKt.getAllPageInMainScreen(), with a photo-pick action bar layered over the tabs.
 * Every tab reads and writes the same page state from HomeViewModel, so tapping one makes it
 * selected and updates the icons and labels of all tabs. The pick bar takes its state from
 * RemoteMediaViewModel and either deletes the picked remote files or opens the upload folder-pick
 * screen.
 */
package com.meltavex.nas.client.ui.main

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
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.insets.navigationBarsPadding
import com.meltavex.app_ui_base.theme.DividerColor
import com.meltavex.app_ui_base.theme.MainColor
import com.meltavex.app_ui_base.theme.MainTextColor
import com.meltavex.app_ui_base.theme.MainTheme
import com.meltavex.app_ui_base.theme.SecondColor2
import com.meltavex.app_ui_base.theme.SecondTextColor2
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.ui.widget.BOTTOM_BAR_HEIGHT
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.app_ui_base.viewmodel.getViewModel
import com.meltavex.nas.client.ui.widget.photo.PickPhotoBottomBar
import com.meltavex.nas.client.viewmodel.HomeViewModel
import com.meltavex.nas.client.viewmodel.RemoteMediaViewModel
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage

@Composable
fun NavigationItem(
    modifier: Modifier,
    page: MainTabPage,
){
    val pageState = getViewModel<HomeViewModel>()?.page
    // When getViewModel returns null, or the view model has no page state, the comparison falls
    // back to MainTabHome.INSTANCE, so the home tab is drawn as selected and the others as
    // unselected.
    val selected = (pageState?.collectAsState()?.value ?: MainTabHome.INSTANCE) == page
    Column(
        modifier = modifier.click(ripple = false) {
            // Selection is changed only by writing to the shared state, which every tab collects;
            // with no view model the click does nothing.
            pageState?.value = page
        },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ){
        ResImage(
            modifier = Modifier.height(20.dp),
            resId = if(selected) page.selectedIcon else page.unSelectedIcon,
            tint = if(selected) MainColor else SecondColor2
        )
        Spacer(modifier = Modifier.height(3.dp))
        Text(
            text = page.title,
            fontSize = 10.sp,
            color = if(selected) MainTextColor else SecondTextColor2
        )
    }
}

@Composable
fun NavigationBar(){
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .height(BOTTOM_BAR_HEIGHT)
    ){
        // This 0.5dp divider sits inside the fixed BOTTOM_BAR_HEIGHT, so the tab area below has to
        // take only the height that is left.
        Spacer(modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(color = DividerColor))
        // weight(1f) makes this Box fill the height that remains under the divider instead of
        // overflowing the column.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .weight(1f)
        ){
            Row(
                modifier = Modifier.fillMaxSize()
            ){
                TabPageKt.getAllPageInMainScreen().forEach {
                    // Giving each item weight(1f) splits the row width evenly, so with four pages
                    // each tab gets a quarter of the width.
                    NavigationItem(modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f), it
                    )
                }
            }
            // Placed after the Row in the same Box, so the pick bar is drawn over the tabs and
            // anchored to their bottom center.
            Box(modifier = Modifier.align(Alignment.BottomCenter)){
                val mediaVM = getViewModel<RemoteMediaViewModel>()
                val context = LocalContext.current
                val navController = getNavController()
                PickPhotoBottomBar(
                    flow = mediaVM?.pickState,
                    onDeleteClick = {
                        mediaVM?.deleteRemoteFile(context, mediaVM.pickFileState.value.toList())
                    },
                    onMoveClick = {
                        navController.navigateTo(
                            ApplicationScreen.PAGE_UPLOAD_PICK_FOLDER.info,
                            params = mapOf(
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

@Preview
@Composable
fun PreviewNavigationBar(){
    MainTheme {
        // Renders the bar inside MainTheme for the design preview.
        NavigationBar()
    }
}
