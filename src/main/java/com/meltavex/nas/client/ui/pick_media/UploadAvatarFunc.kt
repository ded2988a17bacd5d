/*
 * Takes the first selected media item and shows a toast when there is none. Otherwise it pops the
 * navigation back stack to the first entry whose route starts with the member detail page path,
 * keeping that entry. It then asks the member view model to upload the media, handing over a
 * loading dialog taken from the activity's dialogs when one is found.
 */
package com.meltavex.nas.client.ui.pick_media

import android.app.Activity
import android.content.Context

import androidx.navigation.NavController

import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.nas.client.viewmodel.BasePickViewModel
import com.meltavex.nas.client.viewmodel.IMedia
import com.meltavex.nas.client.viewmodel.MemberViewModel
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.ui.dialog.getDialogs
import com.telvevel.base.util.common.toast

internal class UploadAvatarFunc(
    private val ctx: Context,
    private val pickVm: BasePickViewModel<*>?,
    private val memberVM: MemberViewModel?,
    private val navController: NavController?
) {
    suspend operator fun invoke() {
        // Only the first item is used, so any further selections are ignored.
        val media = (pickVm?.selectedData?.value as? List<IMedia>?)?.firstOrNull()
        if (media == null) {
            ctx.toast("请选中需要上传的图片/视频")
        } else {
            navController?.apply {
                currentBackStack.value.find {
                    it.destination.route?.startsWith(ApplicationScreen.PAGE_MEMBER_DETAIL.info.path) ?: false
                }?.destination?.route?.let {
                    // Passing false keeps the matched member detail entry on the stack, so it
                    // becomes the visible destination.
                    popBackStack(it, false)
                }
            }
            memberVM?.uploadFromMedia(
                ctx,
                (ctx as? Activity)?.getDialogs()?.allDialogs?.firstOrNull {
                    // The search also stops at a null entry, which the cast turns into null, so no
                    // dialog is passed then, as when ctx is not an Activity.
                    it == null || it is LoadingDialog
                } as? LoadingDialog,
                media
            )
        }
    }
}
