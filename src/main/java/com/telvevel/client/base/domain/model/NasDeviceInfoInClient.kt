/*
 * Joins a device's embedded network row with the storage rows whose owner matches its id, plus
 * platform and host helpers.
 */
package com.telvevel.client.base.domain.model

import androidx.room.Embedded
import androidx.room.Relation
import java.util.Locale

data class NasDeviceInfoInClient(
    @Embedded
    val netInfo: NasNetInfoInClient,
    @Relation(
        parentColumn = "id",
        entityColumn = "owner"
    )
    val storage: List<StorageInfoInClient> = listOf(),
){
    fun isAndroid() = netInfo.platform.lowercase(Locale.getDefault()) == "android"
    fun isIos() = netInfo.platform.lowercase(Locale.getDefault()) == "ios"
    /**
     * Drops every trailing slash, so "h//" becomes "h".
     */
    fun getHttpHost() = netInfo.httpHost.trimEnd('/')
}
