/*
 * Looks up a NAS setting by name and client id, either as a Flow to observe or as a one-shot
 * suspend read on the IO dispatcher.
 */
package com.telvevel.client.base.domain.use_case

import com.telvevel.client.base.domain.model.NasSetting
import com.telvevel.client.base.domain.repository.NasSettingRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

class GetDeviceSettingUseCase(private val nasDeviceRepository: NasSettingRepository) {
    fun getSettingFlow(nasName: String?, clientId: String?): Flow<NasSetting> {
        // A null key gives an empty flow that completes at once, so collectors get no values
        // instead of an error.
        if(nasName==null){
            return flow{}
        }
        if(clientId==null){
            return flow {  }
        }

        return nasDeviceRepository.getNasSettingFlow(nasName,clientId)

    }
    suspend operator fun invoke(user: String?, id: String?):NasSetting?{
        return withContext(Dispatchers.IO){
            // Unlike the flow path, a missing key here returns null.
            if(user==null){
                return@withContext null
            }
            if(id==null){
                return@withContext null
            }

            return@withContext nasDeviceRepository.getNasSetting(user,id)

        }
    }
}
