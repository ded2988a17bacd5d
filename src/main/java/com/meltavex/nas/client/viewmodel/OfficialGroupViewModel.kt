package com.meltavex.nas.client.viewmodel

import android.graphics.Bitmap
import androidx.lifecycle.viewModelScope
import com.meltavex.app_ui_base.domain.use_case.SaveImageToLocalUseCase
import com.meltavex.nas.client.saveOfficialGroupImage1
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import logging.LoggerFactory

@HiltViewModel
class OfficialGroupViewModel @Inject constructor(
    val saveImageToLocalUseCase: SaveImageToLocalUseCase
) : BaseViewModel() {

    /** Saves the group's QR code picture to the phone's pictures; a failure is only logged. */
    fun downloadImage(bitmap: Bitmap) {
        viewModelScope.launch {
            try {
                saveOfficialGroupImage1(bitmap, this@OfficialGroupViewModel)
            } catch (e: Exception) {
                LoggerFactory.tag("OfficialGroupVM").error(e, "保存群二维码失败")
            }
        }
    }
}
