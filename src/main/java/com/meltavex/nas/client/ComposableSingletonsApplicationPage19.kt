/*
 * Shows the official group screen for a navigation entry and picks where the group image comes
 * from using the entry's login flag; both branches save through one shared OfficialGroupViewModel.
 */
package com.meltavex.nas.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import com.meltavex.app_ui_base.ui.wechat.OfficialGroupScreen
import com.meltavex.app_ui_base.viewmodel.getViewModel
import com.meltavex.nas.client.viewmodel.MainViewModel
import com.meltavex.nas.client.viewmodel.OfficialGroupViewModel

/**
 * 官方群聊
 */
internal object ComposableSingletonsApplicationPage19 {
    @Composable
    fun invoke(
        it: NavBackStackEntry
    ) {
        val definedVM = getViewModel<OfficialGroupViewModel>()
        // When the arguments bundle is missing, this yields true, so the logged-in branch is the
        // default.
        val login = it.arguments?.getBoolean("login") ?: true
        if (login) {
            val currentHost = getViewModel<MainViewModel>()?.deviceAPHolder?.currentHost
            // collectAsState recomposes this screen whenever the current host changes, which
            // rebuilds the image address.
            val host = currentHost?.collectAsState()?.value
            OfficialGroupScreen("$host/wechat_group_qrcode_img") { image ->
                saveOfficialGroupImage1(image, definedVM)
            }
        } else {
            OfficialGroupScreen("http://mapi.example/web_api/weixinImage") { image ->
                saveOfficialGroupImage2(image, definedVM)
            }
        }
    }
}
