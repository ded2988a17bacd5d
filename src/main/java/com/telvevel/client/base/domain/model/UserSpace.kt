/*
 * Parcelable pair of a space name and a remote path, stored in the Room columns space_name and
 * space_path.
 */
package com.telvevel.client.base.domain.model

import android.os.Parcelable
import androidx.room.ColumnInfo
import kotlinx.parcelize.Parcelize

@Parcelize
data class UserSpace(
    @ColumnInfo(name = "space_name") val name: String = "",
    @ColumnInfo(name = "space_path") val remotePath: String = "",
) : Parcelable
