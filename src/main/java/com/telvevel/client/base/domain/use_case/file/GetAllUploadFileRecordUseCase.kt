/*
 * Returns the upload records for the account and device of DeviceAPHolder's current account, or an
 * empty list without querying the repository when no account is set.
 */
package com.telvevel.client.base.domain.use_case.file

import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.FileUpdateRecord
import com.telvevel.client.base.domain.repository.FileUpdateRecordRepository

import kotlin.collections.emptyList

class GetAllUploadFileRecordUseCase(
    private val recordRepository: FileUpdateRecordRepository,
    private val deviceAPHolder: DeviceAPHolder,
) {
    suspend operator fun invoke(): List<FileUpdateRecord> {
        val currentAccount = deviceAPHolder.currentAccount ?: return emptyList()
        val account = currentAccount.account
        val deviceId = currentAccount.deviceId
        return recordRepository.getAllUploadedFileRecord(deviceId, account)
    }
}
