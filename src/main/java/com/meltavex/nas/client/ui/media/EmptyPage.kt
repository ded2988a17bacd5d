/*
 * Draws full-page placeholder states for the media list: an empty state whose message and single
 * button depend on whether auto-backup is on, and an error state showing a retry message.
 * EmptyPage finds a MainViewModel through the nav controller and the shared BaseViewModel.record
 * map, then reads its settings flow. When no model can be had, it falls back to previewAutoBackUp
 * and then to false. Both pages use the same weighted spacers, so their content sits in the upper
 * part of the space given.
 */
package com.meltavex.nas.client.ui.media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.meltavex.app_ui_base.theme.mainColor
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.app_ui_base.widget.CommonPreView
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.snowskunk.nas.client.R
import com.telvevel.base.ui.widget.CommonButton
import com.telvevel.base.ui.widget.image.ResImage

@Composable
fun EmptyPage(modifier: Modifier, previewAutoBackUp: Boolean? = null) {
    // Reuses the MainViewModel of the recorded back stack entry, or creates one and records it for the current route
    val model: MainViewModel? = run {
        // With no nav controller the model is null, and autoBackup comes from previewAutoBackUp
        // instead.
        val controller = getNavController() ?: return@run null
        val vmName = MainViewModel::class.java.name
        // The record is keyed by class name, so each MainViewModel class keeps one entry, and each
        // new creation below overwrites it.
        val info = BaseViewModel.record[vmName]
        val route = controller.currentBackStackEntry?.destination?.route ?: return@run null
        if (info != null) {
            // getBackStackEntry throws when the recorded route is not on the back stack; catching
            // it lets the code fall through and create a model for the current route.
            val backStackEntry = try {
                controller.getBackStackEntry(info.screen)
            } catch (e: Exception) {
                null
            }
            if (backStackEntry != null) {
                // A destroyed entry yields no model rather than a fresh one.
                if (backStackEntry.maxLifecycle == Lifecycle.State.DESTROYED) return@run null
                // Scoping hiltViewModel to the recorded entry returns the instance owned by that
                // screen, so pages shown under it share one model.
                return@run runCatching { hiltViewModel<MainViewModel>(backStackEntry) }.getOrNull()
            }
        }
        val created = runCatching { hiltViewModel<MainViewModel>() }.getOrNull() ?: return@run null
        // Remembers the current route and the instance hash so later lookups reuse this entry.
        BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, created.hashCode())
        created
    }
    val navController = getNavController()
    // collectAsState subscribes to the settings flow, so a change to autoBackup recomposes the
    // text and button.
    val setting = model?.setting?.collectAsState()?.value
    // For example, a null model with previewAutoBackUp true gives true, and with both null it
    // gives false.
    val autoBackup = setting?.autoBackup ?: previewAutoBackUp ?: false
    val title = if (autoBackup) {
        "暂未上传照片\n你可以试试手动选择照片上传"
    } else {
        "暂未上传照片，你可以启用照片自动备份\n或手动选择照片上传"
    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
    ) {
        // Leftover height is split 146:258 between the two spacers; with 404dp free, 146dp goes
        // above the image and 258dp below the button.
        Spacer(modifier = Modifier.weight(146F))
        ResImage(
            modifier = Modifier.height(65.dp),
            resId = R.drawable.ic_default_img,
            contentScale = ContentScale.FillHeight
        )
        Text(
            text = title,
            modifier = Modifier.padding(top = 27.dp, bottom = 23.dp),
            color = mainTextColor,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        CommonButton(
            modifier = Modifier.height(40.dp),
            text = if (autoBackup) {
                "选择照片上传"
            } else {
                "启用照片自动备份"
            },
            backgroundColor = mainColor,
            textColor = Color.White,
            fontSize = 17.sp,
            shape = RoundedCornerShape(3.dp),
            textModifier = Modifier.padding(horizontal = 26.dp),
            onClick = {
                if (autoBackup) {
                    // The safe call makes the click do nothing when no nav controller was found.
                    navController?.navigateTo(ApplicationScreen.PAGE_PICK_MEDIA_LIST.info)
                } else {
                    navController?.navigateTo(ApplicationScreen.PAGE_SETTING_AUTO_BACKUP.info)
                }
            }
        )

        Spacer(modifier = Modifier.weight(258F))
    }
}

@Composable
fun ErrorPage(modifier: Modifier) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
    ) {
        Spacer(modifier = Modifier.weight(146F))

        ResImage(
            modifier = Modifier.height(65.dp),
            resId = R.drawable.ic_default_img,
            contentScale = ContentScale.FillHeight
        )
        // The bottom padding of 63dp equals the 23dp text padding plus the 40dp button in
        // EmptyPage, so both pages keep the same total height.
        Text(
            text = "请求失败，点击重试",
            modifier = Modifier.padding(top = 27.dp, bottom = 63.dp),
            color = mainTextColor,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.weight(258F))
    }
}


@Composable
@Preview
fun PreviewEmptyPage() {
    CommonPreView(false) {
        // With no model and no previewAutoBackUp, this shows the auto-backup-off text and button.
        EmptyPage(modifier = Modifier.fillMaxSize())
    }
}

@Composable
@Preview
fun PreviewEmptyPage1() {
    CommonPreView(false) {
        EmptyPage(
            modifier = Modifier.fillMaxSize(),
            previewAutoBackUp = true
        )
    }
}
