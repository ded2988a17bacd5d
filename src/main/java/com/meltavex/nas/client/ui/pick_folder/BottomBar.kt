/*
 * Draws a 60 dp bottom bar with a thin top divider and an add-folder icon that creates a folder in
 * the current remote directory. It finds an InputDialog among the current Activity's dialogs and
 * resolves a NetFileViewModel through BaseViewModel's shared record, which stores the route that
 * created the instance. Tapping the icon shows the dialog, and a non-empty name is passed with the
 * client's current directory to mkdirAsync.
 */
package com.meltavex.nas.client.ui.pick_folder

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.google.accompanist.insets.navigationBarsPadding
import com.meltavex.app_ui_base.dialog.InputDialog
import com.meltavex.app_ui_base.theme.dividerColor
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.viewmodel.NetFileViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage

@Composable
fun BottomBar() {
    // Takes the first InputDialog registered on the Activity; if the context is not an Activity or
    // none is found, this is null and tapping the icon does nothing.
    val inputDialog = (LocalContext.current as? Activity)
        ?.getDialogs()
        ?.allDialogs
        ?.find{ dialog -> dialog is InputDialog}
        as? InputDialog

    // Reuse the [NetFileViewModel] registered by an earlier screen of the back stack, or create and register one.
    val navController = getNavController()
    // Stays null when there is no nav controller or no current route, so client below is null too.
    var netFileViewModel: NetFileViewModel? = null
    if (navController != null) {
        // The record is keyed by the view model's class name, so every screen that runs this
        // lookup reads and overwrites the same entry.
        val recordInfo = BaseViewModel.Companion.record[NetFileViewModel::class.java.name]
        val route = navController.currentBackStackEntry?.destination?.route
        if (route != null) {
            if (recordInfo != null) {
                // getBackStackEntry throws when the recorded route is no longer on the back stack;
                // runCatching turns that into null, which selects the create-and-record branch.
                val entry = navController
                    .runCatching {
                        getBackStackEntry(recordInfo.screen)
                    }.getOrNull()
                netFileViewModel = when (entry) {
                    // Creates the view model in the local store owner and records the current
                    // route, so later lookups resolve to this screen's entry; if creation fails,
                    // nothing is recorded.
                    null -> runCatching {
                        hiltViewModel<NetFileViewModel>(
                            viewModelStoreOwner = LocalViewModelStoreOwner.current
                                ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                        )
                    }.getOrNull()?.also { viewModel ->
                        BaseViewModel.Companion.record[NetFileViewModel::class.java.name] =
                            BaseViewModel.Companion.RecordInfo(
                                screen = route,
                                instanceHash = viewModel.hashCode()
                            )
                    }
                    else -> if (entry.maxLifecycle == Lifecycle.State.DESTROYED ){
                        // A destroyed entry is not used as an owner, so the bar gets no view
                        // model.
                        null
                    } else {
                        runCatching {
                            // Passing the entry as owner returns the instance scoped to that
                            // earlier screen, shared with it.
                            hiltViewModel<NetFileViewModel>(
                                entry
                            )
                        }.getOrNull()
                    }
                }
            } else {
                // No record yet: same creation as above, with the record written only on success.
                netFileViewModel = runCatching {
                    hiltViewModel<NetFileViewModel>(
                        viewModelStoreOwner = LocalViewModelStoreOwner.current
                            ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                    )
                }.getOrNull()
                if (netFileViewModel != null) {
                    BaseViewModel.Companion.record[NetFileViewModel::class.java.name] =
                        BaseViewModel.Companion.RecordInfo(
                            screen = route,
                            instanceHash = netFileViewModel.hashCode()
                        )
                }
            }
        }
    }
    val client = netFileViewModel?.client

    Box(
        modifier = Modifier
            .navigationBarsPadding(start = true, end = true, bottom = true)
            .height(60.dp)
    ) {
        // Divider spanning the bar's top edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .bgClickable(dividerColor)
        )

        ResImage(
            Modifier
                .click {
                    val name = inputDialog?.show(
                        title = AnnotatedString("新建文件夹"),
                        message = "新建文件夹", cancelText = "取消", confirmText = "新建",
                    )
                    // A null or empty name skips creation.
                    if (!name.isNullOrEmpty()) {
                        val currDir = client?.currentDir?.value
                        if (currDir != null) {
                            // client is non-null here because currDir was read from it.
                            client.mkdirAsync(currDir, name)
                        }
                    }
                }
                .align(Alignment.BottomStart)
                .height(60.dp)
                .padding(horizontal = 24.dp, vertical = 20.dp),
            R.drawable.ic_add_folder,
            ContentScale.FillHeight,
            mainColor
        )
    }

}
