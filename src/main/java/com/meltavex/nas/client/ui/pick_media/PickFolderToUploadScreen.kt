/*
 * Shows a screen for choosing a remote destination folder, then either uploads locally picked
 * media to it or moves selected remote files into it. recordedHiltViewModel lets this screen share
 * view model instances with earlier screens by looking up the route stored in
 * BaseViewModel.record. On first composition the folder view model is initialised from the main
 * view model's setting and current space, and any "path" navigation result is added as a target.
 * The top bar's confirm button runs an upload or move lambda chosen from action. The list shows
 * the folder view model's pickFolders, and a last row opens a separate folder picker page.
 */
package com.meltavex.nas.client.ui.pick_media

import android.Manifest.permission.ACCESS_MEDIA_LOCATION
import android.app.Activity
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import com.google.accompanist.insets.navigationBarsPadding
import com.google.accompanist.insets.statusBarsPadding
import com.meltavex.app_ui_base.theme.BackgroundColor
import com.meltavex.app_ui_base.theme.MainColor
import com.meltavex.app_ui_base.theme.MainTextColor
import com.meltavex.app_ui_base.theme.SecondTextColor
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.getResult
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.app_ui_base.widget.CommonPreView
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.meltavex.nas.client.viewmodel.MediaDataWrapper
import com.meltavex.nas.client.viewmodel.PickLocalViewModel
import com.meltavex.nas.client.viewmodel.RemoteFolderViewModel
import com.meltavex.nas.client.viewmodel.RemoteMediaViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.base.util.permission.requestPermissions
import com.telvevel.client.base.domain.model.RemoteFolder
import kotlinx.coroutines.CoroutineScope

// Returns the Hilt view model bound to the back stack entry recorded for its class, or creates one
// in the current owner and records the current route for it. Yields null when nothing can be resolved.
@Composable
private inline fun <reified VM : ViewModel> recordedHiltViewModel(): VM? {
    // Without a navigation controller or a current route, nothing is looked up or created and null
    // is returned.
    val navController = getNavController() ?: return null
    val vmName = VM::class.java.name
    val info = BaseViewModel.record[vmName]
    // The current route is read before checking the record, so a screen with no current back stack
    // entry gets null even if an instance is recorded.
    val route = navController.currentBackStackEntry?.destination?.route ?: return null
    if (info != null) {
        // getBackStackEntry throws when the recorded route is no longer on the back stack;
        // catching it falls through to creating a new instance below.
        val backStackEntry = try {
            navController.getBackStackEntry(info.screen)
        } catch (e: Exception) {
            null
        }
        if (backStackEntry != null) {
            // A recorded entry that exists but is already destroyed yields null rather than a
            // fresh instance.
            if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) return null
            return runCatching { hiltViewModel<VM>(backStackEntry) }.getOrNull()
        }
    }
    // Reached when no record exists or the recorded screen has left the stack; the instance is
    // scoped to whatever owner is current here.
    val model = runCatching { hiltViewModel<VM>() }.getOrNull() ?: return null
    // Overwrites any earlier record, so screens opened later on top of this route get this same
    // instance. For example, if MainViewModel is first created on route "main", a later screen
    // calls getBackStackEntry("main") and receives that instance.
    BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, model.hashCode())
    return model
}

/**
 * Draws one selectable folder row with a folder icon, a bold name line, a secondary location line
 * and a check mark when isCheck is true; the whole row runs onClick.
 */
@Composable
fun FolderItem(
    upName: String? = null,
    downName: String? = null,
    isCheck: Boolean = false,
    onClick: suspend CoroutineScope.() -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(63.dp)
            .bgClickable(
                color = Color.White,
                shape = RoundedCornerShape(9.dp)
            )
            .click(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ){
        Spacer(modifier = Modifier.width(15.dp))

        ResImage(modifier = Modifier.width(24.dp), resId = R.drawable.ic_folder, contentScale = ContentScale.FillWidth)
        Spacer(modifier = Modifier.width(10.dp))

        // weight(1f) lets the text column take the remaining width, which keeps the check icon at
        // the row's end.
        Column(
            modifier = Modifier
                .padding(end = 10.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = upName ?: "",
                color = MainTextColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            // A null downName falls back to a fixed label. Unlike the name line above, this line
            // is ellipsized when it is too long.
            Text(
                text = downName ?: "个人空间",
                color = SecondTextColor,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        if (isCheck){
            ResImage(
                modifier = Modifier.size(23.dp),
                resId = R.drawable.ic_checked,
                tint = MainColor
            )
        }

        Spacer(modifier = Modifier.width(8.dp))
    }
}

/**
 * action 0 builds the upload flow and any other value builds the move flow. A non-empty backRoute
 * makes confirm pop back to that route, while a null or empty one pops a single screen.
 */
@Composable
fun PickFolderToUploadScreen(
    action : Int = 0,   //0上传 1移动文件
    backRoute : String? = null
) {
    // The cast throws if the composition's context is not an Activity.
    val activity = LocalContext.current as Activity
    val navController = getNavController()
    val mainVM = recordedHiltViewModel<MainViewModel>()
    val folderVM = recordedHiltViewModel<RemoteFolderViewModel>()
    // With the Unit key this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        folderVM?.init(mainVM?.setting?.value, mainVM?.currentSpace?.value)
        val path : RemoteFolder? = navController?.getResult("path")
        path?: return@LaunchedEffect
        // The folder is made the current selection only when appendTargetPath returns true. A null
        // folderVM or a false result leaves the selection unchanged.
        if (folderVM?.appendTargetPath(path) == true){
            folderVM.setTargetPath(path)
        }
    }
    // Only the branch's own view model is resolved, so the upload flow never creates a
    // RemoteMediaViewModel and the move flow never creates a PickLocalViewModel.
    val confirm: suspend CoroutineScope.() -> Unit = if (action == 0){
        val pickVM = recordedHiltViewModel<PickLocalViewModel>()
        val upload: suspend CoroutineScope.() -> Unit = {
            folderVM?.updateFolderTime()
            val pickFiles: Iterable<MediaDataWrapper>? = pickVM?.selectedData?.value
            val toFolder = folderVM?.pickFolder?.value
            if (pickVM != null && pickFiles != null && toFolder != null) {
                // ACCESS_MEDIA_LOCATION exists only from API 29 (Q), so the request is skipped on
                // older devices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    requestPermissions(
                        activity,
                        ACCESS_MEDIA_LOCATION
                    )
                }
                // The destination is passed as two parts, the space's remote path and the path
                // inside that space, together with the album the media were picked from.
                mainVM?.syncSelect(
                    pickFiles.map { it.media },
                    toFolder.space.remotePath,
                    toFolder.pathWithoutSpace,
                    pickVM.albumId
                )
                // Passing false to popBackStack keeps backRoute itself on the stack and removes
                // only the screens above it.
                if (backRoute.isNullOrEmpty()) {
                    navController?.popBackStack()
                } else {
                    navController?.popBackStack(backRoute, false)
                }
            }
        }
        upload
    }else{
        val remoteMediaVM = recordedHiltViewModel<RemoteMediaViewModel>()
        val move: suspend CoroutineScope.() -> Unit = {
            folderVM?.updateFolderTime()
            val toFolder = folderVM?.pickFolder?.value
            if (toFolder != null) {
                // Navigation below runs whenever a target folder exists, whether or not
                // remoteMediaVM was resolved.
                if (remoteMediaVM != null){
                    remoteMediaVM.moveRemoteFile(
                        activity,
                        remoteMediaVM.pickFileState.value.toList(),
                        toFolder.path
                    )
                }
                if (backRoute.isNullOrEmpty()) {
                    navController?.popBackStack()
                } else {
                    navController?.popBackStack(backRoute, false)
                }
            }
        }
        move
    }
    Column(
        modifier = Modifier
            .background(BackgroundColor)
            .statusBarsPadding()
            .navigationBarsPadding()
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top
    ) {
        SelectFolderTopBar(rightButtonText =  if (action == 0) "上传" else "移动", onUploadClick = confirm)
        Column(
            modifier = Modifier
                .padding(horizontal = 13.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = if (action == 0) "上传至" else "移动至",
                modifier = Modifier.padding(
                    top = 34.dp,
                    bottom = 13.dp
                ),
                color = Color(0xFF767676),
                fontSize = 14.sp
            )
            // collectAsState makes the list recompose whenever pickFolders or pickFolder emit.
            val folders = folderVM?.pickFolders?.collectAsState()
            val pick = folderVM?.pickFolder?.collectAsState()?.value
            folders?.value?.forEach {
                // The row title is the last path segment, so "Photos/Trip" gives "Trip" and a
                // trailing slash gives an empty title.
                val up = it.path.split("/").last()
                val down = it.space.name + it.pathWithoutSpace
                // A row is checked only when both the space name and the full path match the
                // current pick, so equal paths in different spaces are not both marked.
                FolderItem(upName = up, downName = down, isCheck = it.space.name == pick?.space?.name && it.path == pick.path) {
                    folderVM?.setTargetPath(it)
                }
                Spacer(modifier = Modifier.height(7.dp))
            }

            Box(modifier = Modifier
                .fillMaxWidth()
                .height(63.dp)
                .bgClickable(
                    color = Color.White,
                    shape = RoundedCornerShape(9.dp)
                )
                .click {
                    // Opens the folder picker page with a fixed title and the current space's
                    // name, which may be null. If a "path" result is present when this screen's
                    // LaunchedEffect next runs, that folder is added as a target.
                    val route = ApplicationScreen.PAGE_SETTING_PICK_FOLDER.getInfo()
                    val space = mainVM?.currentSpace?.value?.name
                    navController.navigateTo(
                        route,
                        mapOf("title" to "选择文件夹", "space" to space)
                    )
                }
                .padding(start = 14.dp), contentAlignment = Alignment.CenterStart) {
                Text(
                    text = "选择其他文件夹",
                    color = MainColor,
                    fontSize = 14.sp
                )
            }
        }
    }
}


/**
 * Renders the screen with its default arguments, which means upload mode and no backRoute, inside
 * CommonPreView.
 */
@Preview
@Composable
fun PreviewSelectFolderToUploadScreen(){
    CommonPreView {
        PickFolderToUploadScreen()
    }
}
