/*
 * Copies the body of an HTTP GET on the URL-encoded path into the caller's stream.
 */
package com.telvevel.client.base.client.webdav

import io.ktor.client.request.get
import io.ktor.http.encodeURLPath
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream

import java.io.OutputStream

import kotlin.io.copyTo
import kotlin.io.use

internal suspend fun WebDavClient.downloadSingleFileBody(output: OutputStream, path :String) {
    // Closes the caller's output stream when done, even if the request or the copy throws.
    output.use{
        client.get<ByteReadChannel>(path.encodeURLPath()).toInputStream().use{ input ->
            input.copyTo(output)
        }
    }
}
