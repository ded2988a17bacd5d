/*
 * Deletes every file update record through the repository, running the call on the IO dispatcher
 * instead of the caller's dispatcher.
 */
package com.telvevel.client.base.domain.use_case

import com.telvevel.client.base.domain.repository.FileUpdateRecordRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteLocalFileRecordUseCase(
    private val recordRepository: FileUpdateRecordRepository
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            recordRepository.deleteAllFileRecord()
        }
    }
}
