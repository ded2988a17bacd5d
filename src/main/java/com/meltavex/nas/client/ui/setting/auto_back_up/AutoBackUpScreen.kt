/*
 * Composable screen for configuring automatic album backup. It reads the current settings from
 * MainViewModel's setting state and derives the enabled flag, backup rule, file type and
 * destination from them, falling back to defaults when they are absent. Each option renders from
 * those derived values, and every click hands the latest setting snapshot to SettingViewModel,
 * which applies the change. The screen redraws when the setting state emits again.
 */
package com.meltavex.nas.client.ui.setting.auto_back_up

import android.app.Activity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.meltavex.app_ui_base.dialog.AlertDialog
import com.meltavex.app_ui_base.dialog.BottomActionDialog
import com.meltavex.app_ui_base.dialog.DialogHost
import com.meltavex.app_ui_base.theme.MainTheme
import com.meltavex.app_ui_base.theme.RED500
import com.meltavex.app_ui_base.theme.backgroundColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.ui.widget.CommonTopBar
import com.meltavex.app_ui_base.ui.widget.item.FolderItemWithArrow
import com.meltavex.app_ui_base.ui.widget.item.GroupTitle
import com.meltavex.app_ui_base.ui.widget.item.ItemWithCheckIcon
import com.meltavex.app_ui_base.ui.widget.item.ItemWithHint
import com.meltavex.app_ui_base.ui.widget.item.ItemWithSwitchButton
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.app_ui_base.viewmodel.getViewModel
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.meltavex.nas.client.viewmodel.SettingViewModel
import com.telvevel.base.ui.dialog.localDialogs
import com.telvevel.base.ui.widget.CommonButton

import kotlinx.coroutines.launch

@Composable
fun AutoBackUpScreen() {
    // The safe cast yields null when the context is not an Activity, and that null is passed
    // straight to toggleAutoBack.
    val activity = LocalContext.current as? Activity
    val navController = getNavController()
    // Both view models are nullable and every use goes through ?., so a missing one turns clicks
    // into no-ops and leaves settings at their defaults.
    val mainVM: MainViewModel? = getViewModel()
    val settingVM: SettingViewModel? = getViewModel()
    val dialogs1 = localDialogs.current
    // Picks the first AlertDialog among the host's registered dialogs, or null if there is no host
    // or no such dialog.
    val infoDialog = dialogs1?.allDialogs?.firstOrNull { it is AlertDialog } as? AlertDialog
    val dialogs2 = localDialogs.current
    val selectAutoBackDialog = dialogs2?.allDialogs?.firstOrNull { it is BottomActionDialog } as? BottomActionDialog
    val coroutineScope = rememberCoroutineScope()

    // collectAsState subscribes to the setting state, so any emitted change recomposes the screen;
    // this is null when mainVM is null.
    val setting = mainVM?.setting?.collectAsState()?.value
    // Enabled only when autoBackup is exactly true, so a null setting counts as disabled.
    val autoBack = setting?.autoBackup == true
    // The switch below is checked only for the exact value "image", so the default "image,video"
    // shows it off.
    val fileType = setting?.backupFileType ?: "image,video"
    // Rule values 0 and 1 select the first and second check item; a missing setting selects rule
    // 0.
    val autoBackRule = setting?.autoBackupRule ?:0

    Column(
        Modifier.fillMaxSize().background(backgroundColor)
    ) {
        CommonTopBar(
            title =  "相册自动备份",
            type = 1
        )
        SyncBanner()
        Column(
            Modifier.verticalScroll(rememberScrollState()).fillMaxWidth().padding(horizontal = 13.dp).weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(18.dp))
            GroupTitle("备份规则")
            Spacer(Modifier.height(14.dp))
            ItemWithCheckIcon(
                title = "只备份新照片",
                subtitle = "自动备份上次备份后，新添加的照片",
                selected = autoBackRule==0
            ){
                // Reads mainVM's setting value at click time instead of the captured setting, so
                // the handler sees the newest snapshot.
                settingVM?.onRuleClick(mainVM?.setting?.value,0)
            }
            Spacer(Modifier.height(7.dp))
            ItemWithCheckIcon(
                title = "备份所有照片",
                subtitle = "如果设备上照片较多，可能需要一段时间",
                selected = autoBackRule==1
            ){
                settingVM?.onRuleClick(mainVM?.setting?.value,1)
            }
            Spacer(Modifier.height(30.dp))
            GroupTitle(title = "备份目的地")
            Spacer(Modifier.height(14.dp))

            // Keeps the last path segment, e.g. "/a/b/Photos" gives "Photos"; a trailing slash
            // gives an empty title, and a null path gives "/MobileBackup".
            val shortText = setting?.backupPath?.split("/")?.lastOrNull() ?:"/MobileBackup"
            FolderItemWithArrow(
                title = shortText,
                subTitle = setting?.displayPath ?: ""
            ){
                // Opens the destination picker; any change made there shows up here through the
                // setting state.
                navController.navigateTo(ApplicationScreen.PAGE_SETTING_AUTO_BACKUP_TARGET.info)
            }
            Spacer(Modifier.height(30.dp))
            GroupTitle(title = "上传设置")
            Spacer(Modifier.height(14.dp))
            ItemWithHint(
                title = "仅限WIFI",
                hint = "暂仅支持通过WIFI上传"
            ){

            }
            Spacer(Modifier.height(7.dp))
            ItemWithSwitchButton(
                title = "仅限图片",
                checked =  fileType == "image",
                checkStateChanged = {
                    coroutineScope.launch{
                        // Runs in the composition's coroutine scope, so the work is cancelled if
                        // this screen leaves composition.
                        settingVM?.onOnlyImageSwitch(mainVM?.setting?.value, it)
                    }
                }
            )

            // Colour and label both follow autoBack: RED500 when backup is enabled, mainTextColor
            // when it is disabled.
            CommonButton(
                Modifier.padding(top = 30.dp, bottom = 30.dp).size(width = 320.dp, height = 40.dp),
                backgroundColor = if(autoBack) RED500 else mainTextColor,
                shape = RoundedCornerShape(3.dp),
                text = if(autoBack) "停用" else "启用",
                textColor = Color.White
            ){
                // Passes the possibly-null activity and the current setting snapshot;
                // SettingViewModel decides the toggle's effect.
                settingVM?.toggleAutoBack(activity,navController,mainVM?.setting?.value)
            }
            // Renders the registered dialogs at the end of the scrollable column.
            DialogHost()
        }
    }
}

@Preview
@Composable
fun PreviewAutoBackUpSetting() {
    // Wraps the screen in MainTheme so its theme values resolve in the preview.
    MainTheme { AutoBackUpScreen() }
}
