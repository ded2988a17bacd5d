/*
 * Holds no logic; it only exposes the Hilt-injected InitUseCase publicly for callers to run.
 */
package com.meltavex.nas.client.viewmodel

import com.meltavex.nas.client.domain.user_case.InitUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class SplashViewModel @Inject constructor(
    val initCase: InitUseCase
) : BaseViewModel()
