/*
 * Builds URL-encoded source and target paths for a remote entry and a new name, passes them to
 * sardine.d, and returns whether that call completed without an exception.
 */
package com.telvevel.client.base.client.webdav

import com.telvevel.client.base.model.FileType
import com.telvevel.client.base.model.NetFile

import io.ktor.http.encodeURLPath

internal suspend fun WebDavClient.renameAsyncBody(file :NetFile, name :String):Boolean{
    try {
        // For "/a/b.txt" named "b.txt" this yields "/a/"; a name missing from the path throws here
        // and returns false.
        val parentPath = file.path.substring(0,file.path.lastIndexOf(file.name))

        val src = toRemotePath(parentPath, file.type == FileType.DIR)
        val from = toRemotePath(file)
        val to = src.trimEnd('/')+"/"+ name
        sardine.d(
            from.encodeURLPath(),
            to.encodeURLPath()
        )
        return true
    }catch(e :Exception){
        return false
    }finally {
        // Runs on success and failure, so the current listing is refreshed whenever the entry's
        // parent is shown.
        if(file.parent?.path == currentDir.value.path){
            scanFiles(_currentDir.value)
        }
    }
}
