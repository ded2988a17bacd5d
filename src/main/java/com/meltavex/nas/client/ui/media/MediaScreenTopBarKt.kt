/*
 * Draws a media screen's top bar: a back button on the left, a centered title with an optional
 * tappable subtitle and arrow, and an optional add icon on the right. The subtitle row shows and
 * takes taps only when the caller passes enableSelectSpace and a space flag is true. That flag
 * comes from the MainViewModel setting, then previewSpaceEnable, then false. getMainViewModel
 * first tries the back stack entry recorded in BaseViewModel.record; otherwise it takes the
 * current store owner's instance and records the current route.
 */
package com.meltavex.nas.client.ui.media

import android.app.Activity
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.createHiltViewModelFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.ui.widget.CommonBackButton
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage

@Composable
fun MediaScreenTopBar(title: String, subTitle: String? = null, hasAddButton: Boolean = false, enableSelectSpace: Boolean = false, popFlag: Boolean = false, onPopClick: () -> Unit = {}, previewSpaceEnable:Boolean? = null) {
    // The safe cast yields null for a non-Activity context, and the back button then does nothing.
    val context = LocalContext.current as? Activity
    val controller = getNavController()
    Box(modifier = Modifier.fillMaxWidth().height(TOP_BAR_HEIGHT).click(ripple = false)) {
        CommonBackButton(Modifier.align(Alignment.CenterStart)) {
            context?.onBackPressed()
        }
        val vm = getMainViewModel()
        val setting = vm?.setting?.collectAsState()?.value
        // A non-null setting value wins: with shareSpaceEnable false and previewSpaceEnable true
        // the result is false, while a null setting falls back to previewSpaceEnable and then
        // false.
        val spaceEnable = setting?.shareSpaceEnable ?: previewSpaceEnable ?: false
        // The click uses the same condition as the subtitle row below, so taps only register while
        // the row is shown.
        Column(modifier = Modifier.align(Alignment.Center).click(enabled = enableSelectSpace && spaceEnable) { onPopClick.invoke() }, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = title, color = mainTextColor, fontSize = 16.sp, fontWeight = FontWeight.W900)
            if (enableSelectSpace && spaceEnable) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = subTitle ?: "", color = mainTextColor, fontSize = 13.sp, modifier = Modifier.padding(start = 5.dp))
                    // Flipping popFlag animates the arrow between 0 and 180 degrees.
                    val rotation = animateFloatAsState(if (popFlag) 180F else 0F)
                    ResImage(modifier = Modifier.padding(start = 3.dp).rotate(rotation.value).size(14.dp), resId = R.drawable.ic_small_arrow_down)
                }
            }

        }
        if(hasAddButton)
            // Because size comes before click and padding after, the tap area is 50dp and the icon
            // is drawn inside the remaining 30dp.
            ResImage(modifier = Modifier.align(Alignment.CenterEnd).size(50.dp).click { controller.navigateTo(ApplicationScreen.PAGE_PICK_MEDIA_LIST.info, mapOf("action" to 0, "source" to 0)) }.padding(10.dp), resId = R.drawable.ic_add, tint = mainColor)
    }
}

/**
 * Looks up the shared [MainViewModel], preferring the back stack entry recorded for it,
 * and records the current route when a new one is obtained.
 */
@Composable
private fun getMainViewModel(): MainViewModel? {
    val navController = getNavController() ?: return null
    val vmName = MainViewModel::class.java.name
    val info = BaseViewModel.record[vmName]
    // Without a current route it returns before any lookup, so nothing is recorded.
    val route = navController.currentBackStackEntry?.destination?.route ?: return null
    if (info != null) {
        // the recorded screen may no longer be on the back stack
        val backStackEntry = try {
            // getBackStackEntry throws when no entry matches the recorded route; that case falls
            // through to the current store owner.
            navController.getBackStackEntry(info.screen)
        } catch (e: Exception) {
            null
        }
        if (backStackEntry != null) {
            // A destroyed entry gives null rather than falling back to the current owner.
            if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) return null
            // If scoping to the recorded entry fails, the result is null with no fallback.
            return runCatching {
                viewModel<MainViewModel>(backStackEntry, factory = createHiltViewModelFactory(backStackEntry))
            }.getOrNull()
        }
    }
    val vm = runCatching {
        val owner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        viewModel<MainViewModel>(owner, factory = createHiltViewModelFactory(owner))
    }.getOrNull() ?: return null
    // This overwrites any earlier record, so later lookups resolve to this screen's entry while it
    // stays on the back stack.
    BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, vm.hashCode())
    return vm
}
