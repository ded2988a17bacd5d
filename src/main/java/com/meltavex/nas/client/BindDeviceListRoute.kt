/*
 * Composes WelcomeScreen for a navigation back stack entry, using the server logo and fixed text.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.ui.welcome.WelcomeScreen
import com.snowskunk.nas.client.R

object BindDeviceListRoute {
    @Composable
    operator fun invoke(
        it : NavBackStackEntry
    ){
        val arguments = it.arguments
        // A missing bundle or missing "back" key reads as false, so the bind-device-list page info
        // is passed; true passes null instead.
        val isBackBtnShow = arguments?.getBoolean("back") ?: false
        WelcomeScreen(
            R.drawable.ic_server_app_logo_1,
            if (!isBackBtnShow) ApplicationScreen.PAGE_BIND_DEVICE_LIST.info else null,
            "搜索设备"
        )
    }
}
