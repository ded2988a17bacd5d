/*
 * Version update prompt. show stores an UpgradeInfo in state and suspends on showWithContinuation.
 * DialogContent shows the version name and description, treating nulls as empty text. The later
 * button returns false. The update button first tries to open downloadUrl through an ACTION_VIEW
 * intent, then returns true.
 */
package com.meltavex.app_ui_base.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltavex.app_ui_base.theme.mainTextColor
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.util.upgrade.UpgradeInfo
import com.telvevel.base.ui.dialog.BaseDialog
import kotlin.coroutines.suspendCoroutine

/**
 * 版本更新弹窗, 确认后打开下载地址, 返回是否去更新
 */
class UpgradeDialog : BaseDialog<Boolean>() {

    private var info by mutableStateOf(UpgradeInfo())

    @Composable
    override fun BoxScope.DialogContent() {
        val context = LocalContext.current
        // Read once into a local so the title, the description and the confirm handler all use the
        // same UpgradeInfo from this composition.
        val data = info
        DialogCard {
            Text(
                text = "发现新版本 ${data.versionName.orEmpty()}",
                modifier = Modifier.padding(top = 20.dp),
                color = mainTextColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = data.description.orEmpty(),
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
                color = secondTextColor,
                fontSize = 14.sp
            )
            DialogButtons("以后再说", AlertDialog.BUTTON_DEFAULT_CANCEL, "立即更新", AlertDialog.BUTTON_DEFAULT,
                onOption = { dismissByResult(false) },
                onConfirm = {
                    openDownload(context, data)
                    dismissByResult(true)
                }
            )
        }
    }

    private fun openDownload(context: Context, data: UpgradeInfo) {
        // A null downloadUrl skips the launch, yet the confirm button still returns true.
        val url = data.downloadUrl ?: return
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    suspend fun show(info: UpgradeInfo): Boolean = suspendCoroutine {
        this.info = info
        showWithContinuation(it)
    }
}
