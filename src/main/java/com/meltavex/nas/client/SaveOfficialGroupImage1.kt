/*
 * Saves a bitmap under a fixed file name through the view model's use case; a null view model or
 * use case skips saving.
 */
package com.meltavex.nas.client

import android.graphics.Bitmap
import com.meltavex.nas.client.viewmodel.OfficialGroupViewModel

suspend fun saveOfficialGroupImage1(bitmap: Bitmap, viewModel: OfficialGroupViewModel?) {
    viewModel?.saveImageToLocalUseCase?.invoke(bitmap,"idle_cloud_official_wechat.jpg")
}
