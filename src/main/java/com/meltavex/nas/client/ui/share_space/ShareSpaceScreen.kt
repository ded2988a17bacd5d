/*
 * Shows a screen that invites the user to enable a shared space, with an illustration, an
 * explanatory text and a button. The button runs openShareSpace, which asks for consent through a
 * privacy hint and, if the user accepts, saves an updated setting through SettingViewModel and
 * leaves the screen. The navigation controller and both view models are looked up each time the
 * composable runs. Any of them may be null, and the step that needs a missing one is skipped.
 */
package com.meltavex.nas.client.ui.share_space

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.dialog.AlertDialog
import com.meltavex.app_ui_base.theme.MainColor
import com.meltavex.app_ui_base.theme.MainTextColor
import com.meltavex.app_ui_base.ui.widget.CommonTopBar
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.viewmodel.getViewModel
import com.meltavex.app_ui_base.widget.CommonPreView
import com.meltavex.nas.client.ui.dialog.showPrivacyProtectHint
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.meltavex.nas.client.viewmodel.SettingViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.ui.widget.CommonButton
import com.telvevel.base.ui.widget.image.ResImage

@Composable
fun ShareSpaceScreen() {
    val navController = getNavController()
    val mainVM = getViewModel<MainViewModel>()
    val settingVM = getViewModel<SettingViewModel>()
    // Only an AlertDialog already registered with the hosting Activity is used. If the context is
    // not an Activity or no such dialog exists, the hint is never shown, value stays null, and a
    // click does nothing.
    val alertDialog = (LocalContext.current as? Activity)?.getDialogs()?.allDialogs?.filterIsInstance<AlertDialog>()?.firstOrNull()
    val openShareSpace: suspend () -> Unit = {
        val value = alertDialog?.showPrivacyProtectHint()
        if (value == 1) {
            // Picks the first space whose name differs from the top bar title. Because the setting
            // is updated with copy, every other field keeps its value and only the enable flag,
            // the space name and the path change.
            mainVM?.spaceList?.value?.firstOrNull { it.name != "共享空间" }?.let { share ->
                mainVM.setting?.value?.let { setting ->
                    settingVM?.set(
                        setting.copy(
                            shareSpaceEnable = true,
                            spaceName = share.name,
                            spacePath = share.remotePath
                        )
                    )
                }
            }
            // Runs whenever the hint returns 1, even when no matching space or setting was found,
            // so the screen can close without anything having been saved.
            navController?.popBackStack()
        }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top
    ) {
        CommonTopBar(title = "共享空间")
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Together with the spacer below, this splits the leftover height 146 to 258. With 404
            // dp to spare, 146 dp sits above the image and 258 dp below the button.
            Spacer(modifier = Modifier.weight(146f))
            ResImage(
                modifier = Modifier.size(128.dp, 95.dp),
                resId = R.drawable.bg_family,
            )
            Text(
                modifier = Modifier.padding(bottom = 23.dp, top = 27.dp),
                text = "上传到共享空间的数据，可被NAS设备成员查看和使用\n" +
                        "适合家庭或团队成员一起协作",
                color = MainTextColor,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            CommonButton(
                modifier = Modifier
                    .height(40.dp)
                    .defaultMinSize(minWidth = 327.dp),
                backgroundColor = MainColor,
                textColor = Color.White,
                fontSize = 13.sp,
                shape = RoundedCornerShape(3.dp),
                text = "启用共享空间", onClick = { openShareSpace() }
            )
            Spacer(modifier = Modifier.weight(258f))
        }
    }
}

/**
 * Renders the screen inside CommonPreView, so the same lookups that tolerate nulls run there too.
 */
@Composable
fun PreviewShareSpaceScreen() {
    CommonPreView(true) {
        ShareSpaceScreen()
    }
}
