/*
 * Shows a popup menu of member actions, anchored at the top-end just under the top bar, and only
 * while a pop flag is true. MemberPop resolves a MemberViewModel through BaseViewModel.record. It
 * reuses the instance scoped to the recorded back stack entry, or creates one in the current
 * ViewModelStoreOwner and records the current route. It finds the Activity's LoadingDialog and
 * InputBottomDialog and hands them to addMember. A tap on the full-screen backdrop calls
 * togglePopFlag, and previewFlag lets previews bypass the ViewModel entirely.
 */
package com.meltavex.nas.client.ui.member

import android.app.Activity
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.createHiltViewModelFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.app_ui_base.widget.CommonPreView
import com.meltavex.nas.client.ui.dialog.InputBottomDialog
import com.meltavex.nas.client.viewmodel.MemberViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.ui.widget.Arrow
import com.telvevel.base.ui.widget.ArrowDirection
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import kotlinx.coroutines.CoroutineScope

/**
 * A 35dp-high menu row with a 15dp icon, a 12dp gap and white 14sp text; its suspend onClick runs
 * through click with blocking set to false.
 */
@Composable
private fun Item(
    @DrawableRes icon: Int,
    title: String,
    onClick: suspend CoroutineScope.() -> Unit,
) {
    // click comes before height and padding, so the tappable area covers the padded row.
    Row(
        modifier = Modifier
            .click(blocking = false, onClick = onClick)
            .height(35.dp)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ResImage(modifier = Modifier.size(15.dp), resId = icon)
        Spacer(modifier = Modifier.width(12.dp))
        Text(text = title, color = Color.White, fontSize = 14.sp)
    }
}

/**
 * A non-null previewFlag replaces the ViewModel's flag, so the menu can render with no
 * NavController or ViewModel at all.
 */
@Composable
fun MemberPop(
    previewFlag: Boolean? = null
) {
    val context = LocalContext.current
    val navController = getNavController()
    /*构造memberViewModel页面的ViewModel*/
    val memberViewModel: MemberViewModel? = if (navController == null) null else {
        val vmName = MemberViewModel::class.java.name
        val recordInfo = BaseViewModel.record[vmName]
        val route = navController.currentBackStackEntry?.destination?.route
        if (route == null) null else {
            // getBackStackEntry throws when the recorded screen is no longer on the back stack;
            // catching it yields null, which sends control to the create branch below.
            val backStackEntry = recordInfo?.let {
                try {
                    navController.getBackStackEntry(it.screen)
                } catch (e: Exception) {
                    null
                }
            }
            if (backStackEntry == null) {
                // Not recorded yet or its screen is gone: create it in the current owner and record it
                runCatching {
                    // runCatching also absorbs this checkNotNull failure, so a missing owner gives
                    // a null ViewModel instead of a crash.
                    val owner: ViewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
                        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
                    }
                    viewModel(MemberViewModel::class.java, owner, null, createHiltViewModelFactory(owner))
                }.getOrNull()?.also {
                    // Recording the current route and the instance's hash code lets later
                    // compositions find the owning back stack entry and reuse this instance.
                    BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode())
                }
            } else if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) {
                null
            } else {
                // Scoping to backStackEntry returns the instance already stored for that screen
                // rather than a new one per composition.
                runCatching {
                    viewModel(
                        MemberViewModel::class.java,
                        backStackEntry,
                        null,
                        createHiltViewModelFactory(backStackEntry)
                    )
                }.getOrNull()
            }
        }
    }

    // The first registered dialog of each type is used; each is null if the context is not an
    // Activity or no such dialog is registered.
    val loadingDialog = (context as? Activity)?.let {
        getDialogs(it)?.allDialogs?.filterIsInstance<LoadingDialog>()?.firstOrNull()
    }
    val inputBottomDialog = (context as? Activity)?.let {
        getDialogs(it)?.allDialogs?.filterIsInstance<InputBottomDialog>()?.firstOrNull()
    }
    // collectAsState makes this composable recompose when popFlag changes; anything other than
    // true, null included, draws nothing.
    val popFlag = previewFlag ?: memberViewModel?.popFlag?.collectAsState()?.value
    if (popFlag != true)
        return
    // The backdrop fills the screen, so a tap on it toggles the flag and closes the menu.
    Box(modifier = Modifier
        .fillMaxSize()
        .click(blocking = false) {
            memberViewModel?.togglePopFlag()
        }) {
        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(end = 10.dp)
                .padding(top = TOP_BAR_HEIGHT - 5.dp),
            horizontalAlignment = Alignment.End,
        ) {
            val backColor = Color(0xFF2E2E2E)
            // With the arrow 15dp wide, the 7.5dp end padding plus the column's 10dp places its
            // right edge 17.5dp from the screen edge.
            Arrow(
                modifier = Modifier.padding(end = 7.5.dp),
                size = DpSize(15.dp, 10.dp),
                color = backColor,
                strokeWidth = 2.dp,
                direction = ArrowDirection.UP
            )
            // The body shares backColor with the arrow, so the two read as one shape.
            Column(
                modifier = Modifier
                    .background(backColor, RoundedCornerShape(9.dp))
                    .padding(vertical = 10.dp), content = {

                    Item(icon = R.drawable.ic_invite, title = "邀请成员", onClick = {})

                    Item(
                        icon = R.drawable.ic_add_circle_outline, title = "添加成员",
                        onClick = {
                            memberViewModel?.addMember(
                                context,
                                inputDialog = inputBottomDialog,
                                loadingDialog = loadingDialog
                            )
                        })
                })

        }
    }
}

/**
 * Passes previewFlag as true so the menu is visible in the preview without a ViewModel.
 */
@Preview(backgroundColor = 0xFFFFFFFF)
@Composable
fun PreviewPop() = CommonPreView(true) { MemberPop(previewFlag = true) }
