/*
 * Stores, queries and deletes file upload records in the user database, keyed by user, NAS id and
 * local or remote path. Each method forwards to a single call on the DAO fetched once at
 * construction, so the repository keeps no state of its own. The only added logic is turning a
 * missing latest record into a sentinel time.
 */
package com.telvevel.client.base.data.repository

import com.telvevel.client.base.data.data_source.FileUpdateRecordDao
import com.telvevel.client.base.data.data_source.UserDataBase
import com.telvevel.client.base.domain.model.FileUpdateRecord
import com.telvevel.client.base.domain.repository.FileUpdateRecordRepository

class FileUpdateRecordRepositoryImpl(
    userDataBase: UserDataBase
): FileUpdateRecordRepository {

    private val fileUpdateRecordDao = userDataBase.fileUpdateRecordDao()

    override suspend fun addFileRecord(vararg record: FileUpdateRecord) {
        fileUpdateRecordDao.insert(record)
    }

    override suspend fun getFileRecord(user: String, nasId: String, path: String): List<FileUpdateRecord> {
        // The DAO takes the path before nasId, unlike this method's own parameter order, so keep
        // the arguments in this order when editing.
        return fileUpdateRecordDao.getFileRecordByPath(user, path, nasId)
    }

    override suspend fun getFileRecordByRemotePath(
        user: String,
        nasId: String,
        remotePath: String
    ): FileUpdateRecord? {
        return fileUpdateRecordDao.getFileRecordByRemotePath(user, remotePath, nasId)
    }

    override suspend fun getAllUploadedFileRecord(user: String, nasId: String): List<FileUpdateRecord> {
        return fileUpdateRecordDao.getFileRecordBy(user, nasId)
    }

    override suspend fun getRecentestFileRecordTime(): Long {
        val recentestRecord = fileUpdateRecordDao.getRecentestFileRecord()
        // Returns -1 when the DAO finds no record, so callers can tell an empty table apart from a
        // real upload time.
        return recentestRecord?.uploadTime ?: -1
    }

    override suspend fun deleteFileRecord(vararg record: FileUpdateRecord) {
        fileUpdateRecordDao.delete(record)
    }

    override suspend fun deleteAllFileRecord() {
        fileUpdateRecordDao.deleteAll()
    }

}
