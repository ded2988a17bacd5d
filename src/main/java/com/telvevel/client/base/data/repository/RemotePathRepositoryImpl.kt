/*
 * Keeps remote folder history in the user database. Callers look up one entry by user, NAS id and
 * user id, list all entries, or insert and delete entries. Each of these is a single call on the
 * DAO fetched at construction.
 */
package com.telvevel.client.base.data.repository

import com.telvevel.client.base.data.data_source.RemotePathDao
import com.telvevel.client.base.data.data_source.UserDataBase
import com.telvevel.client.base.domain.model.RemoteFolder
import com.telvevel.client.base.domain.repository.RemotePathRepository

class RemotePathRepositoryImpl(
    userDataBase: UserDataBase
): RemotePathRepository {

    private val remotePathDao = userDataBase.remotePathDao()

    /**
     * The nullable single result means the user, NAS id and user id together select at most one
     * folder.
     */
    override suspend fun getRemotePathHistory(user: String, nasId: String, userId: String): RemoteFolder? {
        return remotePathDao.getRemotePath(user, nasId, userId)
    }

    override suspend fun getAllRemotePathHistory(): List<RemoteFolder> {
        return remotePathDao.getAllRemotePath()
    }

    override suspend fun insertRemotePath(vararg path: RemoteFolder) {
        remotePathDao.insert(path)
    }

    override suspend fun deleteRemotePath(vararg path: RemoteFolder) {
        remotePathDao.delete(path)
    }

}
