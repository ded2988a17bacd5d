/*
 * Returns the list from the repository's getAllNasInfo, with the read moved onto the IO dispatcher
 * so a caller on the main thread is not blocked.
 */
package com.telvevel.client.base.domain.use_case

import com.telvevel.client.base.domain.model.NasDeviceInfoInClient
import com.telvevel.client.base.domain.repository.NasDeviceRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetAllNasDeviceUseCase(private val nasDeviceRepository: NasDeviceRepository) {
    suspend operator fun invoke(): List<NasDeviceInfoInClient> {
        return withContext(Dispatchers.IO) {
            nasDeviceRepository.getAllNasInfo()
        }
    }
}
