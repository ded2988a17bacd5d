/*
 * Records one remote folder in the path history by passing it to the repository's insert on the IO
 * dispatcher.
 */
package com.telvevel.client.base.domain.use_case

import com.telvevel.client.base.domain.model.RemoteFolder
import com.telvevel.client.base.domain.repository.RemotePathRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddRemotePathHistoryUseCase(
    private val remotePathRepository: RemotePathRepository,
) {

    suspend operator fun invoke(remoteFolder: RemoteFolder) {
        withContext(Dispatchers.IO) {
            // The folder is wrapped in a one-element array because the insert takes a batch.
            remotePathRepository.insertRemotePath(arrayOf(remoteFolder))
        }
    }
}
