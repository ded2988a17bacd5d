/*
 * Saves one NasSetting by wrapping it in a one-element array for the repository's batch update
 * method, run on the IO dispatcher.
 */
package com.telvevel.client.base.domain.use_case

import com.telvevel.client.base.domain.model.NasSetting
import com.telvevel.client.base.domain.repository.NasSettingRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SaveDeviceSettingUseCase(private val deviceRepository: NasSettingRepository) {
    suspend operator fun invoke(setting: NasSetting) {
        withContext(Dispatchers.IO) {
            deviceRepository.updateNasSetting(arrayOf(setting))
        }
    }
}
