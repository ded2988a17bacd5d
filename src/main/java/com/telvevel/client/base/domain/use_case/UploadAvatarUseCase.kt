/*
 * Uploads a user avatar to the "/user/avatar" endpoint as a multipart form, either as streamed
 * image bytes or as a remote file path in a text field. Both overloads move to the IO dispatcher
 * and pass a form-building block to the inherited submitRemoteDataFormWithBinaryData, returning
 * its String result.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.InputProvider
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.streams.asInput
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UploadAvatarUseCase(
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    context: Context
) : BaseUseCase(context, httpClient, deviceAPHolder) {
    /*
    * 上传头像图片
    * */
    suspend operator fun invoke(avatar: InputStream): String {
        // Runs the request on the IO dispatcher, which suits the blocking reads of the caller's
        // InputStream.
        return withContext(Dispatchers.IO) {
            val api = "/user/avatar"
            submitRemoteDataFormWithBinaryData<String>(api = api) {
                // Wraps the caller's stream as a ktor Input, so its bytes are read when the form
                // body is written rather than buffered here.
                val inputProvider = InputProvider { avatar.asInput() }
                append(
                    "avatar",
                    inputProvider,
                    Headers.build {
                        append(HttpHeaders.ContentType, ContentType.Image.Any.toString())
                        // Giving the part a filename makes it a file part in the multipart body,
                        // not a plain form field.
                        append(HttpHeaders.ContentDisposition, "filename=avatar")
                    }
                )
            }
        }
    }

    /*
    * 上传头像图片
    * */
    suspend operator fun invoke(remoteFilePath: String): String {
        return withContext(Dispatchers.IO) {
            val api = "/user/avatar"
            submitRemoteDataFormWithBinaryData<String>(api = api) {
                // Uses the same "avatar" part name as the stream overload, but sends the path as
                // text/plain with no filename.
                append(
                    "avatar",
                    remoteFilePath,
                    Headers.build {
                        append(HttpHeaders.ContentType, ContentType.Text.Plain.toString())
                    }
                )
            }
        }
    }
}
