/*
 * Keeps remote folder history bounded: invoke trims stored entries to maxCount and deletes the
 * excess, while getHistory fetches one entry by a space's name, its remote path and a path.
 */
package com.telvevel.client.base.domain.use_case

import com.telvevel.client.base.domain.model.RemoteFolder
import com.telvevel.client.base.domain.model.UserSpace
import com.telvevel.client.base.domain.repository.RemotePathRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetRemotePathHistoryUseCase(private val remotePathRepository: RemotePathRepository) {

    suspend operator fun invoke(maxCount:Int): List<RemoteFolder> {
        return withContext(Dispatchers.IO){
            val allPaths=remotePathRepository.getAllRemotePathHistory()
            if(allPaths.size<=maxCount){
                return@withContext allPaths
            }

            // With 12 entries and maxCount 10, indexes 10 and 11 are deleted and the first 10
            // returned, so the repository's order decides which entries survive.
            remotePathRepository.deleteRemotePath(allPaths.subList(maxCount, allPaths.size).toTypedArray())
            allPaths.subList(0, maxCount)
        }
    }

    suspend fun getHistory(space: UserSpace,path:String): RemoteFolder? {
        return withContext(Dispatchers.IO){
            remotePathRepository.getRemotePathHistory(space.name,space.remotePath,path)
        }
    }
}
