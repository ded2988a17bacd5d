/*
 * Shows a toast when the pick view model has no selection, and otherwise navigates to the upload
 * folder-picking page. It passes an action of 0 and the given back-stack route as arguments.
 * Callers run the instance directly through its suspending invoke.
 */
package com.meltavex.nas.client.ui.pick_media

import android.content.Context

import androidx.navigation.NavController

import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.app_ui_base.util.navigateTo
import com.meltavex.nas.client.viewmodel.PickLocalViewModel
import com.telvevel.base.util.common.toast

internal class ToFolderSelectedScreen(
    private val ctx: Context,
    private val pickVm: PickLocalViewModel?,
    private val navController: NavController?,
    private val backStackRoute: String
) {
    suspend operator fun invoke() {
        // A null view model, null value or value that is not a List all cast to null, which
        // isNullOrEmpty treats as empty.
        val data = pickVm?.selectedData?.value as? List<Any>?
        if (data.isNullOrEmpty()) {
            ctx.toast("请选中需要上传的图片/视频")
        } else {
            navController.navigateTo(
                ApplicationScreen.PAGE_UPLOAD_PICK_FOLDER.info,
                mapOf(
                    "action" to 0,
                    "back_stack" to backStackRoute
                )
            )
        }
    }
}
