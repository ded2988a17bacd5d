/*
 * Fetches the remote entries of one directory through sardine.e with an all-properties PROPFIND
 * and replaces dir.files with a child NetFile per entry. Progress goes to dir.dirStateChannel as
 * scanning, then finish or error. A root scan also stores the first entry's path as rootPath.
 * Afterwards, scanJob is cleared and a pending nextScan triggers a rescan of the current
 * directory.
 */
package com.telvevel.client.base.client.webdav

import com.telvevel.client.base.model.FileType
import com.telvevel.client.base.model.NetFile
import com.thegrizzlylabs.sardineandroid.model.Allprop
import com.thegrizzlylabs.sardineandroid.model.Propfind

import m0.LoggerFactory

internal suspend fun WebDavClient.scanFilesBody(dir:NetFile, toRemotePath :String){
    LoggerFactory.getLogger("NETWORK_FILE_CLIENT").log("start scan -> relative:${dir.path}, remote:${toRemotePath}")
    dir.dirStateChannel.value = "DIR_STATE_SCANNING"
    try {
        val resources = sardine.e(toRemotePath, 1, Propfind().apply { allprop = Allprop() })
        if (dir == rootDir) {
            // An empty result falls back to "/".
            rootPath = resources.getOrNull(0)?.path ?: "/"
            LoggerFactory.getLogger("NETWORK_FILE_CLIENT").log("scan root reset path -> $rootPath")
        }
        // the first entry of the listing is the scanned directory itself
        val filterSelf = resources.toMutableList().takeLast((resources.size-1).coerceAtLeast(0))
        // Entries for which createChild returns null are dropped.
        val files = filterSelf.mapNotNull { res ->
            val fileType = if (res.isDirectory) FileType.DIR else FileType.FILE
            dir.createChild(res.name, fileType)
        }

        val l = files.toMutableList()

        val log = "scan: finish(${dir.path}) -> [${l.joinToString(", "){"{name:${it.name}, path:${it.path}}"}}]"

        dir.dirStateChannel.value = "DIR_STATE_FINISH"
        dir.files = l
        LoggerFactory.getLogger("NETWORK_FILE_CLIENT").log(log)
    }catch(e : Exception){
        dir.dirStateChannel.value = "DIR_STATE_ERROR"
        LoggerFactory.getLogger("NETWORK_FILE_CLIENT").error(e,"scan: error(${dir.path})")
    }finally{
        // The finally block runs after success and error alike, so a queued scan is never skipped.
        scanJob = null
        if(nextScan != null){
            LoggerFactory.getLogger("NETWORK_FILE_CLIENT").log("scan: scan next waiting -> $nextScan")
            scanFiles(_currentDir.value)
        }
    }
}
