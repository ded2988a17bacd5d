/*
 * Builds the settings screen as a column: a top bar, a list of rows that each navigate to a
 * destination through the nav controller, and, when login is true, an account row and a bottom
 * logout button. The logout button needs a MainViewModel. To find one, the code reads
 * BaseViewModel.record, a shared map keyed by class name, and reuses the instance held by the
 * back-stack entry that first created it. If no such entry is found, it creates the view model
 * here and records the current route.
 */
package com.meltavex.nas.client.ui.setting

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.ui.widget.CommonTopBar
import com.meltavex.app_ui_base.ui.widget.item.CommonItem
import com.meltavex.app_ui_base.util.getNavController
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.app_ui_base.util.navigateToAgreement
import com.meltavex.app_ui_base.util.navigateToPermission
import com.meltavex.app_ui_base.util.navigateToPersonInfoManagement
import com.meltavex.app_ui_base.util.navigateToPrivacy
import com.meltavex.app_ui_base.viewmodel.BaseViewModel
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.ui.widget.bgClickable
import com.telvevel.base.ui.widget.click

@Composable
fun SettingScreen(login: Boolean = true) {
    val navController = getNavController()
    // The safe cast gives null when the context is not an Activity, so dialogs, and later
    // loadingDialog, are null and the logout click does nothing.
    val dialogs = (LocalContext.current as? Activity)?.let(::getDialogs)

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top
    ) {
        CommonTopBar(title = "设置")
        Spacer(modifier = Modifier.height(10.dp))

        if (login) {
            CommonItem(title = "账号与安全", onClick = {
                navController.navigateTo(ApplicationScreen.PAGE_ACCOUNT_SETTING.info)
            })
        }
        CommonItem(title = "用户协议", onClick = {
            navigateToAgreement(navController)
        })
        CommonItem(title = "隐私条款", onClick = {
            navigateToPrivacy(navController)
        })
        CommonItem(title = "个人信息管理", onClick = {
            navigateToPersonInfoManagement(navController)
        })
        CommonItem(title = "申请使用权限", onClick = {
            navigateToPermission(navController)
        })
        CommonItem(title = "系统权限设置", onClick = {
            navController.navigateTo(ApplicationScreen.SYSTEM_PERMISSION_SETTING.info)
        })
        CommonItem(title = "关于闲云", onClick = {
            navController.navigateTo(ApplicationScreen.PAGE_ABOUT.info)
        }, value = {
            Text(
                text = "已是最新版本",
                color = Color(0xFFA4A4A4),
                fontSize = 12.sp
            )
        })
        Spacer(modifier = Modifier.height(44.dp))

        if (login) {
            // Takes the first LoadingDialog among the registered dialogs; this is null when none
            // is registered, which also disables logout.
            val loadingDialog = dialogs?.allDialogs?.firstOrNull { it is LoadingDialog } as? LoadingDialog

            // Reuse the view model recorded for the screen that first created it while that screen is alive
            val vmNavController = getNavController()
            // A null vm makes the safe call in the click handler a no-op, so logout does nothing
            // without a nav controller or a current route.
            val vm: MainViewModel? = if (vmNavController == null) {
                null
            } else {
                val vmName = MainViewModel::class.java.name
                val record = BaseViewModel.record[vmName]
                val route = vmNavController.currentBackStackEntry?.destination?.route
                if (route == null) {
                    null
                } else {
                    // Navigation's getBackStackEntry throws when the recorded route is not on the
                    // back stack. Catching that turns a stale record into null, which leads to the
                    // create-and-record branch.
                    val ownerEntry = record?.let {
                        try {
                            vmNavController.getBackStackEntry(it.screen)
                        } catch (e: Exception) {
                            null
                        }
                    }
                    when {
                        // Suppose the record names a route that has been popped. The lookup fails,
                        // so a view model scoped to this screen is created, and the record is
                        // overwritten with the current route and the instance's hash code.
                        ownerEntry == null -> runCatching { hiltViewModel<MainViewModel>() }.getOrNull()?.also {
                            BaseViewModel.record[vmName] = BaseViewModel.Companion.RecordInfo(route, it.hashCode())
                        }
                        // If the owning entry is already destroyed, no view model is created, so
                        // vm stays null.
                        ownerEntry.maxLifecycle == Lifecycle.State.DESTROYED -> null
                        else -> runCatching { hiltViewModel<MainViewModel>(ownerEntry) }.getOrNull()
                    }
                }
            }

            Box(
                modifier = Modifier
                    .padding(horizontal = 13.dp)
                    .fillMaxWidth()
                    .height(50.dp)
                    .bgClickable(Color.White, RoundedCornerShape(9.dp))
                    .click {
                        // The logout call runs inside the loading dialog's request block rather
                        // than directly in the click handler.
                        loadingDialog?.startRequest {
                            vm?.logout(navController, true)
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "退出登录",
                    color = Color(0xFFD0021B),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
