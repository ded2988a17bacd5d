/*
 * Asks the remote device to move files or directories into a target directory by posting their
 * paths and the target to the file path endpoint. The request runs on the IO dispatcher, and
 * missing input throws before any request is made.
 */
package com.telvevel.client.base.domain.use_case.file

import android.content.Context
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.use_case.BaseUseCase
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

//移动目录或文件
class MoveRemoteFileUseCase (
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    context: Context
    ): BaseUseCase(context, httpClient, deviceAPHolder){
    suspend operator fun invoke(targetPath: String?, filePath: List<String>?){
        if (filePath == null){
            throw Exception("")
        }
        if (targetPath == null){
            throw Exception("目标路径不存在")
        }
        withContext(Dispatchers.IO) {
            // The whole list is sent as one parameter, so a single request covers every path.
            val params = mapOf("file_path" to filePath, "target" to targetPath)
            postRemoteDataWithNothing(path = "/file/path",
                params = params)
        }
    }
}
