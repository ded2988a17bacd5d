/*
 * Deletes media from the device in two steps. On Android R and later, checkPermissionAndInvoke
 * shows the MediaStore delete-request dialog and reports whether the user accepted it. invoke then
 * deletes each item's uri through the content resolver. For every item that lost rows, it also
 * deletes the matching upload records for the current account. A failed store delete counts as 0
 * and skips the record cleanup.
 */
package com.telvevel.client.base.domain.use_case.file

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import com.telvevel.base.util.result.startForResult
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.MediaData
import com.telvevel.client.base.domain.repository.FileUpdateRecordRepository
import logging.LoggerFactory

class DeleteLocalMediaUseCase(
    private val context: Context,
    private val recordRepository: FileUpdateRecordRepository,
    private val deviceAPHolder: DeviceAPHolder,
) {
    /**
     * Returns the row count the resolver reports for uri. A null uri, or any exception such as a
     * security exception for an item the app may not delete, yields 0 and is logged, so callers
     * never see a throw.
     */
    private fun delMediaByStore(context: Context, uri: Uri?): Int {
        if (uri == null) return 0

        return try {
            context.contentResolver.delete(uri, null, null)
        } catch (se: Exception) {
            LoggerFactory.tag("DELETE_LOCAL_MEDIA").error(se, "delMedia($uri)ByStore failed")
            0
        }
    }

    /**
     * Asks the user through the system dialog to allow deleting the given media.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    suspend fun checkPermissionAndInvoke(
        activity: Activity?,
        mediaData: List<MediaData>?,
    ): Boolean {
        activity ?: return false
        mediaData ?: return false
        // Items without a uri are dropped; if none remain, no dialog is shown and false is
        // returned.
        val uris = mediaData.mapNotNull { it.uri }.takeIf { it.isNotEmpty() } ?: return false
        LoggerFactory.tag("DELETE_LOCAL_MEDIA").log("request del permission: ${mediaData.joinToString { it.toString() }}")

        val editPendingIntent = MediaStore.createDeleteRequest(activity.contentResolver, uris)
        val intentSenderRequest = IntentSenderRequest.Builder(editPendingIntent.intentSender).build()
        // Suspends until the dialog returns; a null result counts as a refusal, just like a
        // cancel.
        val result = activity.startForResult(intentSenderRequest, ActivityResultContracts.StartIntentSenderForResult())

        return result?.resultCode == Activity.RESULT_OK
    }

    /**
     * Deletes the media through the content resolver and removes their upload records.
     * Returns the total number of deleted rows.
     */
    suspend operator fun invoke(mediaData: List<MediaData>?): Int {
        if (mediaData == null) return 0
        // Without a current account nothing is deleted and 0 is returned, because records are
        // keyed by device id and account.
        val account = deviceAPHolder.currentAccount ?: return 0

        // Example: three items that delete 1, 0 and 1 rows return 2, and records are removed only
        // for the first and third.
        return mediaData.sumOf {
            val delCount = delMediaByStore(context, it.uri)
            if (delCount > 0) {
                val identify = it.uri?.toString() ?: it.path
                // Every record matching this device, account and identifier is deleted together.
                val records = recordRepository.getFileRecord(account.deviceId, account.account, identify)

                recordRepository.deleteFileRecord(records.toTypedArray())
            }

            delCount
        }
    }
}
