/*
 * Room entity, also Parcelable, for a folder path inside a user space whose fields are embedded in
 * the same remote_folder row; the unique index allows only one row per path, space_name and
 * space_path.
 */
package com.telvevel.client.base.domain.model

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.telvevel.base.util.time.getCurrentTime
import kotlinx.parcelize.Parcelize

/**
 * @description: 远程空间信息
 */
@Parcelize
@Entity(
    tableName = "remote_folder",
    indices = [Index("path", "space_name", "space_path", unique = true)]
)
data class RemoteFolder(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val id: Long = 0L,
    @ColumnInfo(name = "path")
    val path: String,
    @ColumnInfo(name = "create_time")
    val createTime: Long = getCurrentTime(),
    @ColumnInfo(name = "update_time")
    val updateTime: Long = getCurrentTime(),
    @Embedded
    val space: UserSpace
) : Parcelable {
    val pathWithoutSpace
        get() = kotlin.run {
            // Strips the space's remotePath prefix, e.g. path /s/photos with remotePath /s gives
            // /photos; a path outside the space is returned whole.
            path.takeIf { it.startsWith(space.remotePath) }?.substring(space.remotePath.length)
        } ?: path
}
