/*
 * Lets an InputStream serve as a Ktor request body, which Ktor reads through a byte channel.
 */
package com.telvevel.client.base.client.webdav

import io.ktor.http.content.OutgoingContent
import io.ktor.util.cio.toByteReadChannel
import io.ktor.utils.io.ByteReadChannel

import java.io.InputStream

class UploadReadChannelContent(
    private val input :InputStream
):OutgoingContent.ReadChannelContent(){
    override fun readFrom(): ByteReadChannel = input.toByteReadChannel()
}
