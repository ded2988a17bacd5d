/*
 * Exposes the injected SaveImageToLocalUseCase publicly and adds no state or logic beyond
 * BaseViewModel.
 */
package com.meltavex.nas.client.viewmodel

import com.meltavex.app_ui_base.domain.use_case.SaveImageToLocalUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class OfficialGroupViewModel @Inject constructor(
    val saveImageToLocalUseCase: SaveImageToLocalUseCase
) : BaseViewModel()
