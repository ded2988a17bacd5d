/*
 * Stores one NAS's network endpoint as a Room row in nas_net_info, keyed by id. From its address
 * and HTTP port it builds a base URL, which it returns as both httpHost and davHost. It also
 * checks the platform name without regard to case.
 */
package com.telvevel.client.base.domain.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.util.Locale

@Entity(tableName = "nas_net_info")
data class NasNetInfoInClient(
  @PrimaryKey
  @ColumnInfo(name = "id")
  val id: String = "",
  @ColumnInfo(name = "nas_id")
  val nas_id: String? = null,
  @ColumnInfo(name = "name")
  val name: String? = null,
  @ColumnInfo(name = "admin")
  val admin: String? = null,
  @ColumnInfo(name = "address")
  val address: String = "",
  @ColumnInfo(name = "platform")
  val platform: String = "",
  @ColumnInfo(name = "ftpPort")
  val ftpPort: Int = -1,
  @ColumnInfo(name = "smbPort")
  val smbPort: Int = -1,
  @ColumnInfo(name = "httpPort")
  val httpPort: Int = -1,
  @SerializedName("model")
  val model: String = "",
  @ColumnInfo(name = "token")
  val deviceToken: String? = null
) {
  /**
   * Returns the same string as httpHost.
   */
  val davHost: String
    get() {
      return httpHost + ""
    }
  val httpHost: String
    get() {
      return "http://" + address.trimEnd(*charArrayOf()) + (if (httpPort > 0) ":$httpPort" else "")
    }

  val isAndroid: Boolean
    get() = platform.lowercase(Locale.getDefault()) == "android"

  val isIos: Boolean
    get() = platform.lowercase(Locale.getDefault()) == "ios"

}
