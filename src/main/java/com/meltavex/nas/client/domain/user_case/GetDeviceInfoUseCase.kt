/*
 * Offers device lookup by id both as a one-shot suspend call and as a Flow, and both delegate to
 * the repository.
 */
package com.meltavex.nas.client.domain.user_case

import com.telvevel.client.base.domain.model.NasDeviceInfoInClient
import com.telvevel.client.base.domain.repository.NasDeviceRepository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 获取设备信息
 */
class GetDeviceInfoUseCase(private val nasInfoWithSettingRepository: NasDeviceRepository) {
    suspend fun getDevice(deviceId: String?): NasDeviceInfoInClient? {
        // A null id skips the repository and returns null.
        if (deviceId == null)
            return null
        return nasInfoWithSettingRepository.getNasInfo(deviceId)
    }
    operator fun invoke(deviceId: String?): Flow<NasDeviceInfoInClient?> {
        // A null id gives a flow that emits a single null, so collectors still receive one value.
        if (deviceId == null)
            return flow { emit(null) }
        return nasInfoWithSettingRepository.getNasInfoFlow(deviceId)
    }
}
