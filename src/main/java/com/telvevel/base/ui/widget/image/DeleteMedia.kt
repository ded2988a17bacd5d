/*
 * Deletes each Uri through the ContentResolver on the IO dispatcher and adds up the row counts. A
 * Uri whose delete throws counts as 0.
 */
package com.telvevel.base.ui.widget.image

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从媒体库删除，返回删除的条数；删不掉的（如无权限）跳过
 */
suspend fun deleteMedia(context: Context, uris: List<Uri>): Int = withContext(Dispatchers.IO) {
    uris.sumOf { uri ->
        try {
            context.contentResolver.delete(uri, null, null)
        } catch (e: Exception) {
            0
        }
    }
}
