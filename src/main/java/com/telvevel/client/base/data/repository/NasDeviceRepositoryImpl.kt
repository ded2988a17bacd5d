/*
 * Reads and writes NAS device data in the app database through one DAO taken at construction.
 * Device info can be read as a list of all devices, as a single nullable record, or as a Flow that
 * follows one id. Net info and storage info are written, and storage info is listed or removed per
 * device id. Each method is a direct one-call pass-through, with no caching or merging here.
 */
package com.telvevel.client.base.data.repository

import com.telvevel.client.base.data.data_source.AppDataBase
import com.telvevel.client.base.data.data_source.NasDeviceDao
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient
import com.telvevel.client.base.domain.model.NasNetInfoInClient
import com.telvevel.client.base.domain.model.StorageInfoInClient
import com.telvevel.client.base.domain.repository.NasDeviceRepository
import kotlinx.coroutines.flow.Flow

class NasDeviceRepositoryImpl(
    appDataBase: AppDataBase
): NasDeviceRepository {

    private val nasDeviceDao = appDataBase.deviceDao()

    override suspend fun getAllNasInfo(): List<NasDeviceInfoInClient> {
        return nasDeviceDao.getAllNasDevice()
    }

    override fun getNasInfoFlow(id: String): Flow<NasDeviceInfoInClient> {
        return nasDeviceDao.getNasDeviceFlow(id)
    }

    override suspend fun getNasInfo(id: String): NasDeviceInfoInClient? {
        return nasDeviceDao.getNasDevice(id)
    }

    override suspend fun updateNasNetInfo(vararg netInfo: NasNetInfoInClient) {
        // Updating goes through insert, so how an existing row is treated depends on the DAO's
        // conflict strategy.
        nasDeviceDao.insert(netInfo)
    }

    override suspend fun updateNasStorageInfo(vararg storage: StorageInfoInClient) {
        nasDeviceDao.insert(storage)
    }

    override suspend fun getAllStorageInfo(id: String): List<StorageInfoInClient> {
        return nasDeviceDao.getAllStorageInfo(id)
    }

    override suspend fun removeNasStorageInfo(vararg storage: StorageInfoInClient) {
        nasDeviceDao.deleteStorageInfo(storage)
    }
}
