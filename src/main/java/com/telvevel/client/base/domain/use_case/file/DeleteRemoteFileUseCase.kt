/*
 * Deletes a file on the server over WebDAV using the current host, then removes that file's upload
 * record for the current account. It throws when the file or account is missing, or when the
 * server reports failure.
 */
package com.telvevel.client.base.domain.use_case.file

import com.telvevel.client.base.client.webdav.WebDavClient
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.repository.FileUpdateRecordRepository
import com.telvevel.client.base.model.NetFile
import com.telvevel.protocol.model.response.RemoteFile

class DeleteRemoteFileUseCase(
    private val fileUpdateRecordRepository: FileUpdateRecordRepository,
    private val webDavClient: WebDavClient,
    private val deviceAPHolder: DeviceAPHolder,
) {
    suspend operator fun invoke(remoteFile: RemoteFile?) {
        remoteFile ?: throw Exception("文件不存在")
        val account =
            deviceAPHolder.currentAccount ?: throw Exception("用户不存在")
        val hostUrl = deviceAPHolder.currentHost.value
        // The host is needed only to build the full remote path; the record lookup below uses
        // remoteFile.path alone.
        val netFile = NetFile(fullRemotePath = remoteFile.getFullPath(hostUrl))
        val success = webDavClient.deleteFileAsync(netFile).toInt()
        // This runs before the success check, so the record is removed even when the remote delete
        // failed; if no record exists, nothing is deleted.
        fileUpdateRecordRepository.getFileRecordByRemotePath(
            account.deviceId,
            account.account,
            remoteFile.path,
        )?.let { fileUpdateRecordRepository.deleteFileRecord(arrayOf(it)) }

        // A converted result of 0 or below counts as failure.
        if (success <= 0) {
            throw Exception("删除失败")
        }
    }
}
