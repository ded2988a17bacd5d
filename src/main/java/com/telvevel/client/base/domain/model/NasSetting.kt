/*
 * Holds one owner's settings for one NAS as a Room row in nas_setting, keyed by owner and
 * device_id. The settings cover photo auto backup and the NAS shared space, and the Gson names
 * match the incoming JSON fields. Two properties marked @Ignore are worked out once at
 * construction from spacePath, spaceName and backupPath: the remote backup folder and the path
 * shown to the user. conflictRuleIntValue maps the conflict strategy string to a number.
 */
package com.telvevel.client.base.domain.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import com.google.gson.annotations.SerializedName
import com.telvevel.base.util.time.getCurrentTime

//自动备份：auto_backup ，规则：rule ，上次执行的时间：increment_time ，
// 备份位置：backup_path ，文件类型：file_type,
//          冲突别名：conflict_strategy
//          "CONFLICT_STRATEGY_IGNORE"	忽略
//          "CONFLICT_STRATEGY_REPLACE"	替换
//          "CONFLICT_STRATEGY_RENAME"	重命名
@Entity(primaryKeys = ["owner", "device_id"], tableName = "nas_setting")
data class NasSetting constructor(
  @ColumnInfo(name = "device_id")
  val deviceId: String = "",//nas id

  @ColumnInfo(name = "owner")
  val owner: String = "",

  @SerializedName("auto_backup")
  val autoBackup: Boolean = false,//是否打开相册的自动备份

  @SerializedName("share_space_enable")
  val shareSpaceEnable: Boolean = false,//nas侧共享空间是否打开

  @SerializedName("rule")
  val autoBackupRule: Int = 0,//相册自动备份规则


  @SerializedName("increment_time")
  val autoBackupRuleTime: Long = getCurrentTime(),//上次执行的时间戳

  @SerializedName("space_name")
  val spaceName: String = "",//共享空间的name

  @SerializedName("space_path")
  val spacePath: String = "/",//共享空间的path

  @SerializedName("backup_path")
  val backupPath: String = "/MobileBackup",//共享空间的相对路径

  @SerializedName("file_type")
  val backupFileType: String = FILE_TYPE_IMAGE + "," + FILE_TYPE_VIDEO,//备份的文件类型

  @SerializedName("conflict_strategy")
  val conflictCover: String = CONFLICT_STRATEGY_IGNORE,//冲突别名 CONFLICT_STRATEGY_IGNORE、CONFLICT_STRATEGY_REPLACE、CONFLICT_STRATEGY_RENAME。
) {
  /**
   * Joins the two paths with exactly one slash and no trailing slash: the defaults "/" and
   * "/MobileBackup" give "/MobileBackup", while "/share/" and "photos/" give "/share/photos".
   */
  @Ignore
  val fullRemoteRelativePath = spacePath.trimEnd('/') + "/" + backupPath.trimStart('/').trimEnd('/')

  /**
   * Only the leading slash of backupPath is dropped, so a trailing slash stays; spaceName "Home"
   * with the default gives "Home/MobileBackup".
   */
  @Ignore
  val displayPath = spaceName + "/" + backupPath.trimStart('/')

  companion object {
    const val FILE_TYPE_IMAGE = "image"
    const val FILE_TYPE_VIDEO = "video"

    const val CONFLICT_STRATEGY_IGNORE = "CONFLICT_STRATEGY_IGNORE"
    const val CONFLICT_STRATEGY_REPLACE = "CONFLICT_STRATEGY_REPLACE"
    const val CONFLICT_STRATEGY_RENAME = "CONFLICT_STRATEGY_RENAME"
  }

  /**
   * REPLACE maps to 1 and RENAME to 2; IGNORE, and any other or unknown string, falls through to
   * 0.
   */
  val conflictRuleIntValue: Int
    get() = when (conflictCover) {
      CONFLICT_STRATEGY_REPLACE -> 1
      CONFLICT_STRATEGY_RENAME -> 2
      else -> 0
    }
}
