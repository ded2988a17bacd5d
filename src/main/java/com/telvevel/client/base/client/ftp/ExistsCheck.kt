/*
 * Reports whether a remote entry exists and matches the requested kind, by either its nonzero type
 * or its directory flag.
 */
package com.telvevel.client.base.client.ftp

import net.renvatec.client.FtpConnection

internal class ExistsCheck(private val remotePath: String, private val isDir: Boolean) {
    fun check(connection: FtpConnection): Boolean {
        val res = connection.getEntry(remotePath)
        // entry type 0 marks a plain file
        return res != null && ((res.type == 0).not() == isDir || res.isDirectory == isDir)
    }
}
