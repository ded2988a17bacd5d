/*
 * Permission status page. It lists a fixed set of permissions with their current grant state and
 * sends each row's tap to the app's system permission settings. A counter bumped on every
 * ON_RESUME keys the remembered checks, so coming back from settings re-queries each permission.
 */
package com.meltavex.app_ui_base.ui.setting

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.meltavex.app_ui_base.theme.secondTextColor
import com.meltavex.app_ui_base.ui.widget.CommonTopBar
import com.meltavex.app_ui_base.ui.widget.item.CommonItem
import com.telvevel.base.util.lifecycle.onEachEvent
import com.telvevel.base.util.permission.launchAppPermissionSetting

/**
 * Each pair is a display label and the manifest permission checked for that row. List order is row
 * order.
 */
private val permissions = listOf(
    "相机" to Manifest.permission.CAMERA,
    "存储(相册)" to Manifest.permission.READ_EXTERNAL_STORAGE
)

/**
 * 系统权限设置: 列出应用使用的权限及其状态, 点击进入系统的应用权限设置
 * @param type 标题栏样式, 见 [CommonTopBar]
 */
@Composable
fun SystemPermissionSettingScreen(type: Int) {
    val context = LocalContext.current
    // 从系统设置返回时刷新权限状态
    var refresh by remember { mutableStateOf(0) }
    onEachEvent { if (it == Lifecycle.Event.ON_RESUME) refresh++ }
    Column(Modifier.fillMaxSize()) {
        CommonTopBar(title = "系统权限设置", type = type)
        Spacer(Modifier.height(10.dp))
        permissions.forEach { (name, permission) ->
            val granted = remember(refresh) {
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            }
            // Every row opens the same app-level settings page, whichever permission it shows.
            CommonItem(title = name, onClick = { context.launchAppPermissionSetting() }) {
                Text(text = if (granted) "已开启" else "去设置", color = secondTextColor, fontSize = 12.sp)
            }
        }
    }
}
