/*
 * Lets the user pick remote media from the albums of a chosen user space, loading an album's files
 * fifty at a time. init runs only once. It loads all spaces for the current account, picks the
 * current space and then calls fetchAllData. fetchAllAlbum caches the album list in _remoteAlbum,
 * and fetchGroupData later uses that cache to turn an album name into an id. Loaded files build up
 * in data, and hasNext guesses from data's size whether more pages exist.
 */
package com.meltavex.nas.client.viewmodel

import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.meltavex.nas.client.domain.user_case.GetAllSpaceUseCase
import com.meltavex.nas.client.domain.user_case.GetDeviceInfoUseCase
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UserSpace
import com.telvevel.client.base.domain.use_case.FetchRemoteRecourseUseCase
import com.telvevel.client.base.domain.use_case.GetAllRemoteAlbumUseCase
import com.telvevel.client.base.domain.use_case.GetDeviceSettingUseCase
import com.telvevel.protocol.model.response.RemoteAlbum
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.LoggerFactory

@HiltViewModel
class PickMediaViewModel @Inject constructor(
    private val getAllRemoteAlbumUseCase: GetAllRemoteAlbumUseCase,
    private val getAllSpaceUseCase: GetAllSpaceUseCase,
    private val fetchRemoteRecourseUseCase: FetchRemoteRecourseUseCase,
    getDeviceInfoUseCase: GetDeviceInfoUseCase,
    getDeviceSettingUseCase: GetDeviceSettingUseCase,
    deviceAPHolder: DeviceAPHolder
) :
    BasePickViewModel<RemoteFileWrapper>(getDeviceInfoUseCase, getDeviceSettingUseCase, deviceAPHolder) {
    /**
     * Stays null until init's coroutine picks a space; fetchAllAlbum and fetchGroupData pass its
     * remotePath, which is null while no space is chosen.
     */
    private val _currentSpace = MutableStateFlow<UserSpace?>(null)
    private val allSpace = MutableStateFlow<List<UserSpace>>(emptyList())
    val currentSpace = _currentSpace as StateFlow<UserSpace?>

    /* data  */
    private val _remoteAlbum = MutableStateFlow<List<RemoteAlbum>>(emptyList())
    /**
     * Album left out of the album list; Bundle.getLong returns 0 when "album_id" is absent, and
     * that 0 is still passed as an exclusion.
     */
    private var excludeAlbumId: Long? = null
    /**
     * Makes init one-shot: later calls return at once, even with different arguments.
     */
    private var initFlag = false
    private val _data = MutableStateFlow<List<RemoteFileWrapper>>(emptyList())
    val data = _data as StateFlow<List<RemoteFileWrapper>>

    fun init(remoteDir: Bundle? = null, spaceStateFlow: StateFlow<UserSpace?>?) {
        if (initFlag){
            return
        }
        argument = remoteDir
        excludeAlbumId = remoteDir?.getLong("album_id")
        initFlag = true
        viewModelScope.launch {
            initDevice()
            val allSpace = getAllSpaceUseCase(
                deviceAPHolder.currentAccount?.account
            )
            this@PickMediaViewModel.allSpace.value = allSpace
            // The given space is used only when no source was passed; otherwise the space is chosen by source
            _currentSpace.value = spaceStateFlow?.takeIf { (remoteDir?.getInt("source",-1) ?: -1)==-1 }?.value ?:
                    when (source) {
                        // Matches by exact name; if no space has that name, the current space
                        // stays null.
                        1 ->{
                            allSpace.firstOrNull {
                                it.name == "个人空间"
                            }
                        }
                        2 -> {
                            allSpace.firstOrNull {
                                it.name == "共享空间"
                            }
                        }
                        else -> allSpace.firstOrNull()
                    }
            // fetchAllData starts only after the current space is set, because both fetches read
            // currentSpace.
            delay(500)
            fetchAllData()
        }
    }

    override suspend fun fetchAllAlbum(): List<AlbumData<RemoteFileWrapper>> =
        withContext(Dispatchers.IO) {
            val albums = getAllRemoteAlbumUseCase(currentSpace.value?.remotePath, true, excludeAlbumId?.let { listOf(it) } )
            _remoteAlbum.value = albums
            // Each album's first file becomes its cover; albums whose list is null or empty get a
            // null cover and are dropped by the filter.
            albums.map { album ->
                AlbumData(
                    album.count,
                    album.name,
                    album.list?.map { RemoteFileWrapper(it) }?.firstOrNull()
                )
            }.filter { it.data != null }.toMutableList()
        }

    override suspend fun fetchGroupData(data: AlbumData<RemoteFileWrapper>?, refresh: Boolean): List<RemoteFileWrapper> {
        // The page index comes from the number of items already loaded: 120 items gives page 2
        // (120/50 as integers); refresh starts again at page 0.
        val it = if (refresh) 0 else _data.value.size / 50
        LoggerFactory.getLogger(TAG).e("请求相册/文件夹内的照片: album:${data?.name}, page:$it")
        // The album id is looked up by name in the list cached by fetchAllAlbum, and the first
        // match wins; an unknown or null name gives a null id.
        val list =
            fetchRemoteRecourseUseCase(
                currentSpace.value?.remotePath,
                _remoteAlbum.value.firstOrNull { it.name == data?.name }?.id,
                page = it,
                pageSize = 50
            )
                .map { RemoteFileWrapper(it) }
        // Refresh replaces the collected list; otherwise the new page is appended, so data holds
        // every page loaded so far.
        _data.value = _data.value.toMutableList().apply {
            if (refresh) {
                clear()
            }
            addAll(list)
        }
        return list
    }

    override val columnSizeInRow: Int
        get() = 3

    override val enableLoadMore: Boolean
        get() = true

    /**
     * Another page is assumed only when the loaded count is a nonzero multiple of 50: 100 items
     * gives true, 120 gives false.
     */
    override fun hasNext(): Boolean {
        return _data.value.isNotEmpty() && (_data.value.size % 50 == 0)
    }
}
