/*
 * Creates a remote album: it checks the name, then posts the name and space key to the album
 * endpoint through the inherited post helper on the IO dispatcher.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.protocol.model.response.PostAlbumParam
import com.telvevel.protocol.model.response.RemoteAlbum
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddRemoteAlbumUseCase constructor(
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    context: Context,
) : BaseUseCase(context = context, httpClient = httpClient, deviceAPHolder = deviceAPHolder) {

    suspend operator fun invoke(space: String?, name: String?): RemoteAlbum  {
        // A null or empty name throws before any network call, but a blank name such as " " still
        // passes.
        if (name == null || name.isEmpty()) {
            throw Exception("相册名称为空")
        }
        return withContext(Dispatchers.IO) {
            val action = "/user/album/info"
            // A null space is passed through unchanged as the key field.
            postRemoteData<RemoteAlbum>(apiPath = action, param = PostAlbumParam(name = name, key = space))
        }
    }

}
