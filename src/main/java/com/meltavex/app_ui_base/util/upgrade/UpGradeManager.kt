/*
 * Asks the server for the latest app version and returns its details only when that version is
 * newer than the installed build. The request carries the platform, the package and the installed
 * version as query parameters. Both a non-200 HTTP status and a body code other than 200 throw
 * IllegalStateException.
 */
package com.meltavex.app_ui_base.util.upgrade

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.meltavex.app_ui_base.util.AppServer
import java.net.HttpURLConnection
import java.net.URL

/**
 * 新版本信息
 */
data class UpgradeInfo(
    @SerializedName("versionCode") val versionCode: Long = 0,
    @SerializedName("versionName") val versionName: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("downloadUrl") val downloadUrl: String? = null
)

private class UpgradeResponse(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("msg") val msg: String? = null,
    @SerializedName("data") val data: UpgradeInfo? = null
)

/**
 * 版本更新检查, 服务地址见 [AppServer]
 */
class UpGradeManager(private val context: Context) {

    /**
     * 查询服务端的最新版本, 比当前版本新时返回, 否则返回 null; 请求失败抛出异常
     */
    fun checkUpgrade(): UpgradeInfo? {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // Uses the int versionCode, widened to Long for the comparison.
        @Suppress("DEPRECATION")
        val currentCode = packageInfo.versionCode.toLong()
        val url = Uri.parse("${AppServer.baseUrl}/app/upgrade").buildUpon()
            .appendQueryParameter("platform", "android")
            .appendQueryParameter("package", context.packageName)
            .appendQueryParameter("versionCode", currentCode.toString())
            .appendQueryParameter("versionName", packageInfo.versionName.orEmpty())
            .build()
            .toString()
        // Opens a blocking HttpURLConnection, so the call has to run off the main thread.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("upgrade check failed: http ${connection.responseCode}")
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val response = Gson().fromJson(body, UpgradeResponse::class.java)
            if (response.code != 200) {
                throw IllegalStateException("upgrade check failed: ${response.code} ${response.msg}")
            }
            // With an installed code of 42, a reply of 42 gives null and a reply of 43 gives the
            // info; a missing data field also gives null.
            return response.data?.takeIf { it.versionCode > currentCode }
        } finally {
            // Runs on success and on every throw, releasing the connection.
            connection.disconnect()
        }
    }
}
