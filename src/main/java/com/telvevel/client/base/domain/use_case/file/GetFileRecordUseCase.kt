/*
 * Looks up the local upload record for a remote file, using the currently selected device and
 * account as the key. It returns null when no account is selected or when the repository call
 * throws. The lookup result and any failure are logged together with the device id, account and
 * path.
 */
package com.telvevel.client.base.domain.use_case.file

import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.FileUpdateRecord
import com.telvevel.client.base.domain.repository.FileUpdateRecordRepository
import com.telvevel.protocol.model.response.RemoteFile
import logger.LoggerFactory

class GetFileRecordUseCase(
    private val fileUpdateRecordRepository: FileUpdateRecordRepository,
    private val deviceAPHolder: DeviceAPHolder,
){
    suspend operator fun invoke(file: RemoteFile): FileUpdateRecord? {
        // Without a selected account there is no key to search by, so the repository is never
        // queried.
        val currentAccount = deviceAPHolder.currentAccount ?: return null
        val hostId = currentAccount.deviceId
        val account = currentAccount.account
        return try {
            fileUpdateRecordRepository
                .getFileRecordByRemotePath(
                    hostId,
                    account,
                    file.path
                ).also {
                    LoggerFactory.getLogger("GetFileRecordUseCase").log("$hostId, $account, ${file.path}\n$it")
                }
        } catch (e: Exception) {
            LoggerFactory.getLogger("GetFileRecordUseCase").error(e, "$hostId, $account, ${file.path}")
            null
        }
    }
}
