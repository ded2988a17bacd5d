/*
 * Uploads one file to a WebDAV server with a single streamed PUT and reports bytes sent as it
 * goes. It returns 1 on success and 0 on failure, and can rescan the directory currently shown.
 */
package com.telvevel.client.base.client.webdav

import com.telvevel.client.base.model.NetFile
import io.ktor.client.features.onUpload
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.put
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLPath
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import logging.LoggerFactory

internal suspend fun WebDavClient.uploadSingleFileSyncBlock(
    dir: NetFile,
    name: String,
    scan: Boolean,
    extra: Map<String, Any>,
    input: InputStream,
    progress: MutableStateFlow<Long>?
): Int {
    // A non-null fullRemotePath is the whole target; otherwise the name is joined to dir.path
    // without a doubled slash at root, so "/" gives "/a.txt" and "/docs" gives "/docs/a.txt".
    val targetFile = dir.fullRemotePath
        ?: toRemotePath(if (dir.path == "/") "/$name" else "${dir.path}/$name", false)

    try {
        val encoded = targetFile.encodeURLPath()
        val statement = client.put<Any?>(encoded) {
            // Each extra entry is sent both as a header and as a query parameter.
            for ((key, value) in extra) {
                header(key, value)
                parameter(key, value)
            }
            body = UploadReadChannelContent(input)
            // Socket, connect and whole-request limits are five minutes each, so a longer upload
            // fails.
            timeout {
                socketTimeoutMillis = TimeUnit.MINUTES.toMillis(5)
                connectTimeoutMillis = TimeUnit.MINUTES.toMillis(5)
                requestTimeoutMillis = TimeUnit.MINUTES.toMillis(5)
            }
            // Progress receives the cumulative bytes sent; total is ignored.
            onUpload { sent, total ->
                progress?.value = sent
            }
        }
        // Only a 201 Created (new file) or 204 No Content (overwrite) response counts as a
        // successful upload.
        if (statement is HttpResponse && statement.status != HttpStatusCode.Created &&
            statement.status != HttpStatusCode.NoContent) {
            LoggerFactory.tag("NETWORK_FILE_CLIENT").e("upload failed: $statement")
            return 0
        }
        LoggerFactory.tag("NETWORK_FILE_CLIENT").e("upload completed: $statement")

        // The rescan happens only when the upload went into the directory currently shown, matched
        // by path.
        if (scan && dir.path == currentDir.value.path) {
            scanFiles(_currentDir.value)
        }

        return 1

    } catch (e: Exception) {
        // Any exception is logged and mapped to 0 rather than rethrown.
        LoggerFactory.tag("NETWORK_FILE_CLIENT").error(e, "upload failed(${name})")
        return 0
    }
}
