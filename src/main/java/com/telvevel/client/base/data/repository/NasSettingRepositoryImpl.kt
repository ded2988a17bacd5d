/*
 * Serves per-user NAS settings from the user database, either once as a nullable value or as a
 * Flow that can be collected to follow changes. Settings are saved through the DAO's insert.
 */
package com.telvevel.client.base.data.repository

import com.telvevel.client.base.data.data_source.NasSettingDao
import com.telvevel.client.base.data.data_source.UserDataBase
import com.telvevel.client.base.domain.model.NasSetting
import com.telvevel.client.base.domain.repository.NasSettingRepository
import kotlinx.coroutines.flow.Flow

class NasSettingRepositoryImpl(
    userDataBase: UserDataBase
): NasSettingRepository {

    private val nasSettingDao = userDataBase.nasSettingDao()

    override fun getNasSettingFlow(user: String, id: String): Flow<NasSetting?> {
        // The DAO takes the NAS id first and the user second.
        return nasSettingDao.getNasSettingFlow(id, user)
    }

    override suspend fun getNasSetting(user: String, nasId: String): NasSetting? {
        return nasSettingDao.getNasSetting(nasId, user)
    }

    override suspend fun updateNasSetting(vararg setting: NasSetting) {
        nasSettingDao.insert(setting)
    }

}
