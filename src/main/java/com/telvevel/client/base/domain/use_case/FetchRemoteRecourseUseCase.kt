/*
 * Both queries read the "/user/media" endpoint through the getRemoteData helper inherited from
 * BaseUseCase, running it on the IO dispatcher. invoke returns a flat, optionally paged media
 * list, while getGroupData returns grouped data.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.protocol.model.response.GroupType
import com.telvevel.protocol.model.response.GroupedRemoteFileData
import com.telvevel.protocol.model.response.RemoteFile
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The HTTP client, device holder and context are passed straight to BaseUseCase and not kept here.
 */
class FetchRemoteRecourseUseCase(
  httpClient: HttpClient,
  deviceAPHolder: DeviceAPHolder,
  context: Context,
) : BaseUseCase(context, httpClient, deviceAPHolder) {

  /**
   * 获取媒体文件列表
   */
  suspend operator fun invoke(
      space: String? = null,
      albumId: Long? = null,
      page: Int? = null,
      pageSize: Int? = null): List<RemoteFile> {
    // The caller suspends while the request runs on an IO thread.
    return withContext(Dispatchers.IO) {
      getRemoteData<List<RemoteFile>>(
          queryParams = mapOf(
              "space" to space?.trim(*charArrayOf()),
              "album_id" to albumId,
              "page" to page,
              "page_size" to pageSize,
          ),
          path = "/user/media")
    }
  }

  /**
   * 获取聚合表的数据
   */
  suspend fun getGroupData(
      space: String? = null,
      albumId: Long? = null,
      groupType: GroupType? = null
  ): List<GroupedRemoteFileData> {
    // Without a group type no request is made and an empty list is returned.
    groupType ?: return emptyList()
    return withContext(Dispatchers.IO) {
      // Same path as invoke, but group_type replaces the paging parameters.
      getRemoteData<List<GroupedRemoteFileData>>(
          queryParams = mapOf(
              "space" to space?.trim(*charArrayOf()),
              "album_id" to albumId,
              "group_type" to groupType.value,
          ),
          path = "/user/media")
    }
  }
}
