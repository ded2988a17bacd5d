/*
 * Runs the camera-upload flow in viewModelScope and returns its Job. It first asks for the camera
 * permission. If the permission is refused, it offers the app settings screen. If it is granted,
 * it takes a picture and hands the stream to uploadFromMedia.
 */
package com.meltavex.nas.client.viewmodel

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.lifecycle.viewModelScope
import com.meltavex.app_ui_base.dialog.PermissionDialog
import com.telvevel.base.ui.dialog.LoadingDialog
import com.telvevel.base.util.capture.takePicture
import com.telvevel.base.util.permission.launchAppPermissionSetting
import com.telvevel.base.util.permission.requestPermissions
import kotlinx.coroutines.launch

fun MemberViewModel.pickImageType(
    act: Activity,
    permissionDialog: PermissionDialog?,
    ctx: Context,
    loadingDialog: LoadingDialog?,
) = viewModelScope.launch {
    val results = act.requestPermissions(Manifest.permission.CAMERA)
    // Any denied permission leads to the settings prompt instead of the camera
    when (results.any { it.value.not() }) {
        true -> {
            // A null dialog gives a null confirm, so the settings screen is not opened.
            val confirm = permissionDialog?.display(2, true)
            if (confirm == true) {
                ctx.launchAppPermissionSetting()
            }
        }
        else -> {
            val inputStream = act.takePicture()
            // A null stream skips the upload.
            if (inputStream != null) {
                uploadFromMedia(ctx, loadingDialog, inputStream)
            }
        }

    }
}
