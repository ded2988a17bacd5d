/*
 * Composable screen for choosing a folder inside a remote user space and returning it to the
 * previous destination. On entry it picks a space from the requested name or the saved setting,
 * hands it to the file view model, and shows that model's errors as toasts. A back press steps
 * back through folders in the view model instead of leaving the screen. Confirming in the top bar
 * joins the space's remote path with the current directory and pops back with a RemoteFolder under
 * the key "path". The space selector is only composed when no space name is fixed by the caller.
 */
package com.meltavex.nas.client.ui.pick_folder

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.accompanist.insets.statusBarsPadding
import com.meltavex.app_ui_base.ui.widget.TOP_BAR_HEIGHT
import com.meltavex.app_ui_base.util.backWithResult
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.getViewModel
import com.meltavex.nas.client.ui.widget.SpaceSelector
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.meltavex.nas.client.viewmodel.NetFileViewModel
import com.telvevel.base.util.common.addBackPressCallback
import com.telvevel.base.util.common.removeBackPressCallback
import com.telvevel.base.util.common.toast
import com.telvevel.client.base.domain.model.RemoteFolder
import com.telvevel.client.base.domain.model.UserSpace
import com.telvevel.client.base.model.NetFile
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlin.collections.firstOrNull
import kotlin.collections.mapOf
import kotlin.text.trimEnd
import kotlin.text.trimStart

@Composable
fun PickFolderScreen(
    title: String = "",
    spaceName: String? = null,
    previewPopVisible: Boolean? = null,
    previewSpaceList: List<UserSpace>? = null,
) {
    // The safe cast yields null outside an Activity, so toasts and back-press handling are then
    // skipped.
    val activity = LocalContext.current as? Activity

    // View models are shared through the navigation back stack and may be unavailable
    val netFileVM = getViewModel<NetFileViewModel>()
    val mainVM = getViewModel<MainViewModel>()
    val navController = getNavController()
    // Without either view model nothing is initialised, and the preview parameters drive the UI.
    if (mainVM != null && netFileVM != null) {
        LaunchedEffect(key1 = netFileVM) {
            val spaceList = mainVM.spaceList.value
            val chooseSpace = spaceName ?: mainVM.setting.value.spaceName
            // findLast keeps the last space with a duplicate name; with no match it uses the
            // first, and with an empty list passes null.
            val space = spaceList.findLast { it.name == chooseSpace } ?: spaceList.firstOrNull()
            netFileVM.initUserSpace(space)
            // collect suspends for the effect's lifetime, so it must follow initUserSpace; errors
            // toast until netFileVM changes or leaves composition.
            netFileVM.errorChannel.onEach {
                activity?.toast(it)
            }.collect()
        }

        DisposableEffect(key1 = netFileVM) {
            // Removal in onDispose matches by this tag, so both strings must stay identical.
            activity?.addBackPressCallback(20, nameTag = "PickFolderScreen") {
                netFileVM.back()
            }
            onDispose { activity?.removeBackPressCallback("PickFolderScreen") }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val curFile = netFileVM?.client?.currentDir?.collectAsState()?.value
        // Switching space is only enabled when the caller did not fix a space.
        TopBar(title = title, enableSwitchSpace = spaceName == null, {
            val space = netFileVM?.currentSpace?.value ?: return@TopBar
            val file = curFile ?: return@TopBar
            // Slashes are trimmed before joining, e.g. remotePath "/share/" and path "/docs" give
            // "/share/docs".
            navController.backWithResult(
                mapOf(
                    "path" to
                            RemoteFolder(
                                path = space.remotePath.trimEnd('/') + "/" + file.path.trimStart('/'),
                                space = space
                            )
                )
            )
        })
        FolderList(
            modifier = Modifier
                .padding(top = 20.dp)
                .fillMaxWidth()
                .weight(1F), currentDir = curFile
        )
        BottomBar()
    }
    if (spaceName == null) {
        // Without a view model the preview flag is used, else the popup stays hidden.
        val popVisible =
            netFileVM?.spacePopFlag?.collectAsState()?.value
                ?: previewPopVisible
                ?: false
        val selectSpace = netFileVM?.currentSpace?.collectAsState()?.value

        SpaceSelector(
            modifier = Modifier
                .statusBarsPadding()
                .padding(top = TOP_BAR_HEIGHT)
                .fillMaxSize(),
            visible = popVisible,
            current = selectSpace,
            onItemClick = { name -> netFileVM?.changeMediaSpace(name) },
            close = { netFileVM?.togglePopFlag() }
        )
    }
}
