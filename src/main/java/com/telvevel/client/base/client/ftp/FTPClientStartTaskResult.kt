/*
 * Runs block in the calling scope on the holder's FtpConnection and returns block's result.
 */
package com.telvevel.client.base.client.ftp

import net.renvatec.client.FtpConnection
import kotlinx.coroutines.CoroutineScope

internal suspend fun <T> CoroutineScope.startTaskResult(
    clientHolder: FTPClientHolder,
    block: suspend CoroutineScope.(connection: FtpConnection) -> T
): T {
    return block(clientHolder.client)
}
