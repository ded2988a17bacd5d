/*
 * About page composable showing the logo, app title and version, plus a check-update row. The
 * loading and upgrade dialogs are looked up by type among the current Activity's dialogs. If the
 * context is not an Activity or a type is missing, the lookup yields null and that step is
 * skipped. Tapping the row runs the use case, through LoadingDialog.startRequest when one is
 * found, then either toasts that the app is current or shows UpgradeDialog.
 */
package com.meltavex.app_ui_base.ui.about

import android.app.Activity
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.dialog.UpgradeDialog
import com.meltavex.app_ui_base.domain.use_case.CheckUpGradeUseCase
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.ui.widget.CommonTopBar
import com.meltavex.app_ui_base.ui.widget.item.CommonItem
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.util.common.toast

/**
 * 关于页: logo, 名称, 版本号, 检查更新
 * @param checkUseCase 为 null 时不能检查更新
 */
@Composable
fun AboutScreen(versionName: String, title: String, @DrawableRes logoId: Int, checkUseCase: CheckUpGradeUseCase?) {
    val context = LocalContext.current
    // as? Activity yields null for any other context, which makes both dialog lookups null.
    val dialogs = (context as? Activity)?.getDialogs()?.allDialogs
    // Takes the first registered instance of each type; as? turns a missing match into null.
    val loadingDialog = dialogs?.firstOrNull { it is LoadingDialog } as? LoadingDialog
    val upgradeDialog = dialogs?.firstOrNull { it is UpgradeDialog } as? UpgradeDialog
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        CommonTopBar(title = "关于")
        Spacer(Modifier.height(48.dp))
        Image(painterResource(logoId), contentDescription = null, modifier = Modifier.size(72.dp))
        Spacer(Modifier.height(12.dp))
        Text(text = title, color = mainTextColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(text = versionName, color = secondTextColor, fontSize = 13.sp)
        Spacer(Modifier.height(40.dp))
        CommonItem(title = "检查更新", onClick = {
            if (checkUseCase == null) return@CommonItem
            try {
                // Without a LoadingDialog the check still runs directly, just with no loading UI
                // around it.
                val info = if (loadingDialog != null) loadingDialog.startRequest { checkUseCase() } else checkUseCase()
                if (info == null) {
                    context.toast("已是最新版本")
                } else {
                    // If no UpgradeDialog was found, nothing is shown for an available update.
                    upgradeDialog?.show(info)
                }
            } catch (e: Exception) {
                // Any Exception from the check or from showing the dialog ends in this failure
                // toast.
                context.toast("检查更新失败")
            }
        })
    }
}
