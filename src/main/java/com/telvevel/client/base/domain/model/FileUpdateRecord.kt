/*
 * Room entity storing, per file path and remote device and user, the file's MD5 plus its upload,
 * create and update times.
 */
package com.telvevel.client.base.domain.model

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The composite key allows one row per path for each remote device and user pair; time columns
 * default to -1 when not given.
 */
@Entity(primaryKeys = ["path", "remote_device_id","remote_device_user"], tableName = "update_record")
data class FileUpdateRecord(
    @ColumnInfo(name = "remote_device_id")
    val remoteDeviceId: String,
    @ColumnInfo(name = "remote_device_user")
    val remoteDeviceUser: String,
    @ColumnInfo(name = "path")
    val path: String,
    @ColumnInfo(name = "file_md5")
    val fileMd5: String,
    @ColumnInfo(name = "upload_time")
    val uploadTime: Long = -1,
    @ColumnInfo(name = "remote_ptah")
    val remotePath: String?,
    @ColumnInfo(name = "create_time")
    val createTime: Long = -1,
    @ColumnInfo(name = "update_time")
    val updateTime: Long = -1,
)
