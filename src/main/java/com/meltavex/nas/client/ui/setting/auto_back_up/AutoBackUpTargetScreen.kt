/*
 * Shows the auto-backup destination settings: a list of storage spaces to choose from, then a
 * choice between the fixed "/MobileBackup" folder and a custom folder. Displayed state comes from
 * MainViewModel's setting and spaceList flows, falling back to the preview parameters when those
 * are absent, and every change goes through SettingViewModel. Each time the screen composes it
 * takes a RemoteFolder result stored under "path" by the folder picker and saves it into the
 * setting. Both view models come from recordedHiltViewModel, which reuses an instance recorded
 * against an earlier back stack entry or creates and records a new one.
 */
package com.meltavex.nas.client.ui.setting.auto_back_up

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.ui.widget.CommonTopBar
import com.meltavex.app_ui_base.ui.widget.item.GroupTitle
import com.meltavex.app_ui_base.ui.widget.item.ItemWithCheckIcon
import com.meltavex.app_ui_base.ui.widget.item.FolderItemWithCheckIcon
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.getResult
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.app_ui_base.widget.CommonPreView
import com.meltavex.nas.client.domain.model.hint
import com.meltavex.nas.client.domain.model.isShareSpace
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.meltavex.nas.client.viewmodel.SettingViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.CommonButton
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click
import com.telvevel.base.ui.widget.image.ResImage
import com.telvevel.client.base.domain.model.RemoteFolder
import com.telvevel.client.base.domain.model.UserSpace

@Composable
fun AutoBackUpTargetScreen(
    previewSpace: List<UserSpace>? = null,
    previewSpaceEnable: Boolean? = null,
    previewCurrentSpace: String? = null,
) {
    val navController = getNavController()
    // Either view model can be null, for example when there is no nav controller or Hilt creation
    // fails, so every use below goes through a safe call.
    val settingViewModel: SettingViewModel? = recordedHiltViewModel()
    val mainViewModel: MainViewModel? = recordedHiltViewModel()
    // Keyed on Unit, so it runs each time this screen enters composition, including on return from
    // the picker. It writes nothing unless both a picked folder and a loaded setting exist.
    LaunchedEffect(Unit) {
        val path = navController?.getResult<RemoteFolder>("path") ?: return@LaunchedEffect
        val nasSetting = mainViewModel?.setting?.value ?: return@LaunchedEffect
        // copy keeps every other setting field. Only the space name and space path, both taken
        // from the folder's space, and the backup path relative to that space are replaced.
        settingViewModel?.set(
            nasSetting.copy(
                spaceName = path.space.name,
                spacePath = path.space.remotePath,
                backupPath = path.pathWithoutSpace
            )
        )
    }
    Column(modifier = Modifier.fillMaxSize()) {
        CommonTopBar(title = "备份目的地")
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .fillMaxWidth()
                .padding(horizontal = 13.dp)
                .weight(1f),
        ) {
            // Collected as state so the page recomposes on each change. The value stays null until
            // the setting loads, which hides the custom folder row and blocks the picker below.
            val setting = mainViewModel?.setting?.collectAsState()?.value
            val spaceList = mainViewModel?.spaceList?.collectAsState()?.value ?: previewSpace
            // Precedence is the live setting, then the preview value, then false.
            val spaceEnable = setting?.shareSpaceEnable ?: previewSpaceEnable ?: false
            val currentSpace = setting?.spaceName ?: previewCurrentSpace

            Spacer(modifier = Modifier.height(34.dp))
            GroupTitle(title = "存放空间")
            Spacer(modifier = Modifier.height(14.dp))
            spaceList?.forEachIndexed { index, it ->
                val title = it.name
                val subtitle = it.hint
                // Non-share spaces always pass true; share spaces pass the shareSpaceEnable flag.
                val checked = if (!it.isShareSpace()) true else spaceEnable
                // Selection is matched on space name alone.
                val selected = currentSpace == it.name
                ItemWithCheckIcon(
                    title = title,
                    subtitle = subtitle,
                    checked = checked,
                    selected = selected,
                    trailing = {
                        CommonButton(
                            backgroundColor = mainColor,
                            text = "启用",
                            modifier = Modifier.padding(horizontal = 17.dp, vertical = 4.dp),
                            fontSize = 14.sp
                        ) {
                            navController.navigateTo(path = ApplicationScreen.PAGE_SETTING_SHARE_SPACE.getInfo())
                        }
                    }
                ) {
                    // Reads the setting's current value at click time rather than the snapshot
                    // captured during composition.
                    settingViewModel?.setCurrentSpace(mainViewModel?.setting?.value, it)
                }
                // Adds gaps only between items, so three spaces get two spacers.
                if (index != spaceList.size - 1) {
                    Spacer(modifier = Modifier.height(7.dp))
                }
            }
            Spacer(modifier = Modifier.height(50.dp))
            GroupTitle(title = "目的地文件夹")
            Spacer(modifier = Modifier.height(14.dp))

            // Exact string match. A null setting or a path such as "/MobileBackup/" counts as
            // custom, which selects the custom row instead.
            val mobileBackupRadio = setting != null && setting.backupPath == "/MobileBackup"
            FolderItemWithCheckIcon(
                title = "/MobileBackup",
                subtitle = currentSpace.orEmpty() + "/MobileBackup",
                checked = false,
                selected = mobileBackupRadio
            ) {
                settingViewModel?.setBackupPath(mainViewModel?.setting?.value, "/MobileBackup")
            }

            Spacer(modifier = Modifier.height(7.dp))
            // When MobileBackup is chosen, this row stands alone with all four corners rounded.
            // Otherwise its bottom corners are square so it joins the folder row below, which
            // rounds only its bottom corners.
            ItemWithCheckIcon(
                title = "自定义",
                subtitle = "自主选择想要存放的文件夹",
                checked = mobileBackupRadio,
                selected = !mobileBackupRadio,
                topStartRadius = 9.dp,
                topEndRadius = 9.dp,
                bottomStartRadius = if (mobileBackupRadio) 9.dp else 0.dp,
                bottomEndRadius = if (mobileBackupRadio) 9.dp else 0.dp
            ) {
                // Does nothing until the setting loads, since the LaunchedEffect would drop a
                // picked folder while the setting is null.
                if (setting == null) return@ItemWithCheckIcon
                navController.navigateTo(
                    path = ApplicationScreen.PAGE_SETTING_PICK_FOLDER.getInfo(),
                    params = mapOf("title" to "选择目的地")
                )
            }
            if (!mobileBackupRadio && setting != null) {
                // Takes the last path segment, so "/Photos/Camera" gives "Camera". A path of "/"
                // or one ending in "/" gives "", and the space name is shown instead.
                val subPath = setting.backupPath.split("/").last()
                FolderItem(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(63.dp)
                        .background(Color.White, shape = RoundedCornerShape(0.dp, 0.dp, 9.dp, 9.dp)),
                    upName = subPath.ifEmpty { setting.spaceName },
                    downName = setting.spaceName + setting.backupPath,
                ) {
                    if (setting == null) return@FolderItem
                    navController.navigateTo(
                        path = ApplicationScreen.PAGE_SETTING_PICK_FOLDER.getInfo(),
                        params = mapOf("title" to "选择目的地")
                    )
                }
            }
        }
    }
}

/**
 * Returns the Hilt view model recorded for the current navigation route, reusing the one from the
 * recorded back stack entry when it is still alive.
 */
@Composable
private inline fun <reified VM : ViewModel> recordedHiltViewModel(): VM? {
    // Returns null when there is no nav controller or no current route to record against.
    val navController = getNavController() ?: return null
    val vmName = VM::class.java.name
    // The record maps a view model class name to the route of the screen that first created it.
    val info = BaseViewModel.record[vmName]
    val route = navController.currentBackStackEntry?.destination?.route ?: return null
    if (info == null) {
        return createRecordedHiltViewModel<VM>(vmName, route)
    }
    // NavController.getBackStackEntry throws when no entry with that route is on the back stack.
    // In that case a fresh view model is created, and the record is overwritten with the current
    // route.
    val backStackEntry = try {
        navController.getBackStackEntry(info.screen)
    } catch (e: Exception) {
        return createRecordedHiltViewModel<VM>(vmName, route)
    }
    // An entry that has been destroyed yields null rather than a new instance.
    if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) return null
    // Scoping hiltViewModel to the recorded entry returns the same instance the recording screen
    // holds, so both screens share its state.
    return runCatching { hiltViewModel<VM>(backStackEntry) }.getOrNull()
}

@Composable
private inline fun <reified VM : ViewModel> createRecordedHiltViewModel(vmName: String, route: String): VM? {
    // Scoped to the current back stack entry. The route is stored so that later screens can locate
    // this instance through the record.
    val viewModel = runCatching { hiltViewModel<VM>() }.getOrNull() ?: return null
    BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, viewModel.hashCode())
    return viewModel
}

@Composable
private fun FolderItem(
    modifier: Modifier,
    upName: String,
    downName: String,
    onClick: suspend () -> Unit,
) {
    // The whole row is clickable on a white background with 9dp rounded corners. The suspend
    // onClick runs when the click handler fires.
    Row(
        modifier = modifier
            .bgClickable(Color.White, RoundedCornerShape(9.dp))
            .click { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(15.dp))
        ResImage(
            resId = R.drawable.ic_folder,
            modifier = Modifier.width(24.dp),
            contentScale = ContentScale.FillWidth
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column {
            Text(
                text = upName,
                color = mainTextColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = downName,
                color = secondTextColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal
            )
        }
        // The weighted spacer pushes the arrow to the row's trailing edge.
        Spacer(modifier = Modifier.weight(1f))
        ResImage(modifier = Modifier.size(5.dp, 8.dp), resId = R.drawable.ic_arrow_forward, tint = mainColor)
        Spacer(modifier = Modifier.width(16.dp))
    }
}

/**
 * Passes no preview data, so the space list and selections appear only if the view models resolve
 * in the preview.
 */
@Preview
@Composable
fun PreviewAutoBackUpTargetScreen() = CommonPreView(isLandscape = true) { AutoBackUpTargetScreen() }
