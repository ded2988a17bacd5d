/*
 * Uploads an avatar from data through uploadMediaPath, inside the loading dialog when one is
 * given, then saves the returned path as the user's avatar with updateUser. Any exception is
 * logged and shown as a toast on the main dispatcher.
 */
package com.meltavex.nas.client.viewmodel

import android.content.Context
import com.telvevel.base.ui.dialog.LoadingDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.LoggerFactory

internal suspend inline fun uploadFromMediaRequest(loadingDialog: LoadingDialog?, viewModel: MemberViewModel, data: Any, context: Context){
    try {
        // With a null loadingDialog, the upload runs without showing a dialog.
        val nameRequest = if (loadingDialog != null) loadingDialog.startRequest {
            val path = uploadMediaPath(data, viewModel, context)
            path
        } else uploadMediaPath(data, viewModel, context)
        // This line runs only after the upload succeeds, so a failed upload leaves the stored user
        // unchanged.
        viewModel.updateUser {
            uploadFromMediaUser(it, nameRequest)
        }
    } catch (e: Exception) {
        LoggerFactory.getLogger("MemberViewModel").logError(e, "上传头像失败")
        withContext(Dispatchers.Main) {
            uploadFromMediaError(context,e)
        }
    }
}
