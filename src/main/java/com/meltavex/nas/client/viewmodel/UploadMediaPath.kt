/*
 * Turns each supported avatar source into an input the upload use case accepts and returns the
 * server path it gives back. Remote files are passed by path, and every other source is passed as
 * an InputStream.
 */
package com.meltavex.nas.client.viewmodel

import android.content.Context
import android.graphics.Bitmap
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * 上传头像并返回服务器上的路径，
 * 支持 MediaDataWrapper、RemoteFileWrapper、Bitmap 和 InputStream 四种数据，其他类型抛出异常
 */
internal suspend inline fun uploadMediaPath( data: Any, viewModel: MemberViewModel,context: Context,): String {

    return when (data) {
        is MediaDataWrapper -> {
            // 优先从 uri 打开流，打不开时再从 media.path 打开文件流
            val stream = data.media.uri?.let { context.contentResolver.openInputStream(it) } ?: FileInputStream(File(data.media.path))
            viewModel.uploadAvatarUseCase.invoke(stream)
        }
        is RemoteFileWrapper -> {
            // The file is already on the server, so only its path is passed and no local stream is
            // opened.
            viewModel.uploadAvatarUseCase.invoke(data.remoteFile.path)
        }
        is Bitmap -> {
            val output = ByteArrayOutputStream()
            // PNG is lossless, so Android ignores the quality value of 100 here.
            data.compress(Bitmap.CompressFormat.PNG, 100, output)
            // The whole encoded image is held in memory before it is uploaded.
            viewModel.uploadAvatarUseCase.invoke(ByteArrayInputStream(output.toByteArray()))
        }
        is InputStream -> {
            viewModel.uploadAvatarUseCase.invoke(data)
        }
        else -> {
            // uploadFromMediaRequest catches this exception and shows its message as a toast.
            throw Exception("数据类型错误")
        }
    }
}
