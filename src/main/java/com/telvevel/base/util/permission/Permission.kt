package com.telvevel.base.util.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import com.telvevel.base.util.result.startForResult

/**
 * Asks for the runtime permissions; gives each permission with whether it is granted (empty
 * when it could not ask).
 */
suspend fun Activity.requestPermissions(vararg permissions: String): Map<String, Boolean> {
    return startForResult(arrayOf(*permissions), ActivityResultContracts.RequestMultiplePermissions())
        ?: emptyMap()
}

@JvmName("requestPermissionsOf")
suspend fun requestPermissions(activity: Activity, vararg permissions: String): Map<String, Boolean> =
    activity.requestPermissions(*permissions)

/**
 * Opens the system settings page of this app, where the user can grant permissions.
 */
fun Context.launchAppPermissionSetting() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

@JvmName("launchAppPermissionSettingOf")
fun launchAppPermissionSetting(context: Context) = context.launchAppPermissionSetting()
