/*
 * Room row in storage_info giving an owner's named storage with its total and free amounts; id 0
 * lets Room assign the key on insert.
 */
package com.telvevel.client.base.domain.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "storage_info")
data class StorageInfoInClient(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val id: Long = 0L,
    @ColumnInfo(name = "owner")
    val owner: String = "",
    @ColumnInfo(name = "name")
    val name: String = "",
    @ColumnInfo(name = "total")
    val total: Long = 0,
    @ColumnInfo(name = "free")
    val free: Long = 0
)
