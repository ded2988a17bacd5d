/*
 * Downloads a verification image from the current device host, sending the key as a query
 * parameter. It decodes the response into one Bitmap and splits it into three horizontal strips
 * from top to bottom. All work runs on the IO dispatcher, and a decode or slicing failure is
 * logged and rethrown as a generic exception.
 */
package com.meltavex.nas.client.domain.user_case

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.use_case.BaseUseCase

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import logging.LoggerFactory

class GetVerifyPicUseCase(
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    context: Context
) : BaseUseCase(
    context = context,
    httpClient = httpClient,
    deviceAPHolder = deviceAPHolder
) {
    suspend operator fun invoke(key: String): Array<Bitmap> = withContext(Dispatchers.IO) {
        val host = deviceAPHolder.currentHost.value.trimEnd('/') + "/verify_pic"
        val channel: ByteReadChannel = httpClient.get(host) {
            parameter("key", key)
        }
        channel.toInputStream().use { inputStream ->
            val bitmap = try {
                // decodeStream returns null for data it cannot decode, so that case fails at
                // bitmap.height in the block below and is reported there.
                BitmapFactory.decodeStream(inputStream)
            } catch (e: Exception) {
                LoggerFactory.getLogger("GetVerifyPicUseCase").error(e, "解析图片失败")
                throw Exception("解析图片失败")
            }
            try {
                val height = bitmap.height
                // With integer division, a height of 301 gives 100, the strips start at 0, 100 and
                // 200, and the last row is dropped; a height under 3 gives 0, which createBitmap
                // rejects.
                val blockHeight = height / 3 // 按高度切分为 3 块
                // 逐一截取三部分
                Array(3) { index ->
                    Bitmap.createBitmap(
                        bitmap,
                        0,
                        index * blockHeight,
                        bitmap.width,
                        blockHeight
                    )
                }
            } catch (e: Exception) {
                LoggerFactory.getLogger("GetVerifyPicUseCase").error(e, "解析图片失败")
                throw Exception("解析图片失败")
            } finally {
                // The source bitmap is recycled once the strips are created or slicing fails, and
                // use closes the stream afterward.
                bitmap?.recycle()
            }
        }
    }
}
