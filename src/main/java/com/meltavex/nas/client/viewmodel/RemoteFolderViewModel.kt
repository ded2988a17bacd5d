/*
 * Keeps the remote destination folders the user can pick from, and the one currently picked, as
 * observable state. `init` runs once with a setting and a space. On the IO dispatcher it loads
 * that space's recent history, or saves and uses a default folder when there is none.
 * `appendTargetPath` either reselects a matching entry or puts a new folder first in history and
 * the list. `updateFolderTime` saves the picked folder back to history with the current time.
 */
package com.meltavex.nas.client.viewmodel

import androidx.lifecycle.viewModelScope

import com.telvevel.base.util.time.getCurrentTime
import com.telvevel.client.base.domain.model.NasSetting
import com.telvevel.client.base.domain.model.RemoteFolder
import com.telvevel.client.base.domain.model.UserSpace
import com.telvevel.client.base.domain.use_case.AddRemotePathHistoryUseCase
import com.telvevel.client.base.domain.use_case.GetRemotePathHistoryUseCase

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import logging.LoggerFactory

@HiltViewModel
class RemoteFolderViewModel @Inject constructor(
    private val getRemotePathHistoryUseCase: GetRemotePathHistoryUseCase,
    private val addRemotePathHistoryUseCase: AddRemotePathHistoryUseCase,
) : BaseViewModel() {
    companion object {
        val TAG: String = RemoteFolderViewModel::class.java.simpleName

        const val MAX_HISTORY_COUNT = 5
    }

    /**
     * Set only after both arguments are non-null, so a call with a null argument can be retried;
     * every later call returns at once.
     */
    private var initFlag = false

    private val _pickFolders: MutableStateFlow<List<RemoteFolder>> = MutableStateFlow(emptyList())
    val pickFolders: StateFlow<List<RemoteFolder>> = _pickFolders

    private val _pickFolder: MutableStateFlow<RemoteFolder?> = MutableStateFlow(null)
    val pickFolder: StateFlow<RemoteFolder?> = _pickFolder

    /**
     * 设置默认的远程目标路径
     */
    private suspend fun setDefaultTargetPath(
        nasSetting: NasSetting,
        userSpace: UserSpace,
    ) {
        val remoteSetting = mutableListOf<RemoteFolder>()
        // 根据空间名称获取远程历史目录
        remoteSetting.addAll(getRemotePathHistoryUseCase(maxCount = 10).filter {
            it.space.name == userSpace.name
        }.take(MAX_HISTORY_COUNT))
        // 如果远端历史配置为空，添加默认的配置
        if (remoteSetting.isEmpty()) {
            // For example, spacePath "/home/" and backupPath "/Backup" give the path
            // "/home/Backup" and the remotePath "/home/"; backupPath is appended as is.
            val folder = if (nasSetting.spaceName == userSpace.name) {
                RemoteFolder(
                    path = "/${nasSetting.spacePath.trim('/')}${nasSetting.backupPath}",
                    space = UserSpace(
                        name = nasSetting.spaceName,
                        remotePath = "/" + nasSetting.spacePath.trimStart('/'),
                    ),
                )
            } else {
                // For example, remotePath "/data/" gives "/data/MobileBackup".
                RemoteFolder(
                    path = "/${userSpace.remotePath.trim('/')}/MobileBackup",
                    space = userSpace
                )
            }
            remoteSetting.add(folder)
            // Saving the default to history lets the next load find it instead of building it
            // again.
            addRemotePathHistoryUseCase(folder)
        }
        LoggerFactory.getLogger(TAG).e("初始化文件夹: ${remoteSetting.joinToString { it.path }}")
        _pickFolders.value = remoteSetting
        // The first entry, either the most recent history entry or the default, becomes the picked
        // folder.
        _pickFolder.value = remoteSetting.firstOrNull()
    }

    /**
     * Returns true only when a new folder is queued for adding; it returns false for null or a
     * duplicate.
     */
    fun appendTargetPath(folder: RemoteFolder?): Boolean {
        LoggerFactory.getLogger(TAG).e("$folder")
        if (folder == null) {
            return false
        }
        // 如果文件夹已存在，直接选中文件夹
        val selectedFolder =
            pickFolders.value.firstOrNull { it.space == folder.space && it.path == folder.path }
        if (selectedFolder != null) {
            // 已经有了
            LoggerFactory.getLogger(TAG).e("添加文件夹: 重复，直接选中")
            setTargetPath(selectedFolder)
            return false
        }

        // 否则异步添加到远端历史
        viewModelScope.launch {
            LoggerFactory.getLogger(TAG).e("")
            val list = pickFolders.value.toMutableList()
            addRemotePathHistoryUseCase(folder)
            list.add(0, folder)
            // For example, five entries plus the new one make six, so the last and oldest entry is
            // dropped; the new folder is added but not picked.
            val newList = if (list.size > MAX_HISTORY_COUNT) {
                list.subList(0, MAX_HISTORY_COUNT)
            } else {
                list
            }
            LoggerFactory.getLogger(TAG).e("添加文件夹: 新增，${newList.joinToString { it.toString() }}")
            // Copying detaches the state from the subList view of the working list.
            _pickFolders.value = newList.toList()
        }
        return true
    }

    fun init(nasSetting: NasSetting?, selectedSpace: UserSpace?) {
        if (initFlag) {
            return
        }
        if (nasSetting == null) {
            return
        }
        if (selectedSpace == null) {
            return
        }
        initFlag = true
        // 设置默认的远程目标路径
        viewModelScope.launch(Dispatchers.IO) {
            setDefaultTargetPath(nasSetting, selectedSpace)
        }
    }

    fun setTargetPath(folder: RemoteFolder?) {
        _pickFolder.value = folder
    }

    suspend fun updateFolderTime() {
        // Does nothing when no folder is picked; only history gets the new time, and the picked
        // state keeps the old one.
        val folderTmp = pickFolder.value?.copy(updateTime = getCurrentTime())
        folderTmp?.let {
            addRemotePathHistoryUseCase(folderTmp)
        }
    }

}
