/*
 * Holds the browsing state for a WebDAV screen: the selected user space, a popup visibility flag
 * and failure events. Selecting a space updates currentSpace, then starts the injected client in a
 * coroutine on the device host joined with the space's remote path. Back navigation goes through
 * the same client, calling closeDir until its current directory is the root.
 */
package com.meltavex.nas.client.viewmodel

import androidx.lifecycle.viewModelScope
import com.telvevel.client.base.client.NFClient
import com.telvevel.client.base.client.webdav.WebDavClient
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UserSpace
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

@HiltViewModel
class NetFileViewModel @Inject constructor(
    private val _client: WebDavClient,
    private val deviceAPHolder: DeviceAPHolder
) : BaseViewModel() {

    var space: UserSpace? = null
        private set

    val client: NFClient = _client

    /**
     * Buffered, so a send does not suspend while nobody collects; receiveAsFlow hands each event
     * to only one collector.
     */
    private val _errorChannel = Channel<String>(Channel.BUFFERED)
    val errorChannel: Flow<String> = _errorChannel.receiveAsFlow()

    private val _spacePopFlag = MutableStateFlow(false)

    val spacePopFlag: StateFlow<Boolean>
        get() = _spacePopFlag

    private val _currentSpace = MutableStateFlow<UserSpace?>(null)
    val currentSpace: StateFlow<UserSpace?>
        get() = _currentSpace

    /**
     * The client URL is the current device host value with the space's remote path appended
     * directly after it.
     */
    private fun getFullDavPath(space: UserSpace) =
        "${deviceAPHolder.currentHost.value.trimEnd(*charArrayOf())}${space.remotePath.trimStart(*charArrayOf())}"


    fun back(): Boolean {
        return if (canBack()) {
            client.closeDir()
            true
        } else {
            false
        }
    }

    fun canBack(): Boolean {
        return client.currentDir.value.path != client.rootDir.path
    }

    /**
     * Selecting the space that is already current does nothing; otherwise the popup closes and the
     * client restarts on the new path.
     */
    fun changeMediaSpace(space: UserSpace) {
        _currentSpace.value?.let { current ->
            if (current == space) return
        }
        _currentSpace.value = space
        _spacePopFlag.value = false
        viewModelScope.launch {
            _client.startClient(getFullDavPath(space), true)
        }
    }

    /**
     * A null space is ignored. The same space is started again, the popup flag is left alone, and
     * any start exception becomes an error event.
     */
    fun initUserSpace(space: UserSpace?) {
        space ?: return
        _currentSpace.value = space
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _client.startClient(getFullDavPath(space), true)
            } catch (e: Exception) {
                _errorChannel.send("")
            }
        }
    }

    fun togglePopFlag() {
        _spacePopFlag.value = !_spacePopFlag.value
    }
}
