/*
 * Holds the screen state for a logged-in account's storage device. It passes the device's network
 * info and its backup setting to the file sync and download use cases, and exposes the device,
 * setting, sync state and user spaces as StateFlows. On start it loads the account's spaces,
 * restores the last chosen space from SharedPreferences, starts a timed local scan, and opens the
 * account's device when one is stored. Opening a device runs two collectors under one job: one for
 * device info and one for the setting. Scans and selected uploads wait on any pending initJob
 * before calling the sync use case.
 */
package com.meltavex.nas.client.viewmodel

import android.content.SharedPreferences
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.meltavex.nas.client.domain.user_case.GetAllSpaceUseCase
import com.meltavex.nas.client.domain.user_case.GetDeviceInfoUseCase
import com.telvevel.base.model.State
import com.telvevel.base.model.StateProgress
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.MediaData
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient
import com.telvevel.client.base.domain.model.NasSetting
import com.telvevel.client.base.domain.model.UserSpace
import com.telvevel.client.base.domain.use_case.DeleteLocalFileRecordUseCase
import com.telvevel.client.base.domain.use_case.GetDeviceSettingUseCase
import com.telvevel.client.base.domain.use_case.LoginDeviceUseCase
import com.telvevel.client.base.domain.use_case.SaveDeviceSettingUseCase
import com.telvevel.client.base.domain.use_case.file.DownloadFileUseCase
import com.telvevel.client.base.domain.use_case.file.GetFileRecordUseCase
import com.telvevel.client.base.domain.use_case.file.SyncFileUseCase
import com.telvevel.protocol.model.StoreUser
import com.telvevel.protocol.model.response.RemoteFile
import dagger.hilt.android.lifecycle.HiltViewModel
import io.ktor.client.HttpClient
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import logging.LoggerFactory
import network.NetworkState

@HiltViewModel
class MainViewModel @Inject constructor(
    val syncFileUseCase: SyncFileUseCase,
    val getFileRecordUseCase: GetFileRecordUseCase,
    val deviceAPHolder: DeviceAPHolder,
    val ktorClient: HttpClient,
    private val sp: SharedPreferences,
    private val downloadFileUseCase: DownloadFileUseCase,
    private val getDeviceInfo: GetDeviceInfoUseCase,
    private val deleteLocalFileRecordUseCase: DeleteLocalFileRecordUseCase,
    private val getAllSpaceUseCase: GetAllSpaceUseCase,
    private val getDeviceSettingUseCase: GetDeviceSettingUseCase,
    private val saveDeviceSettingUseCase: SaveDeviceSettingUseCase,
    private val loginDeviceUseCase: LoginDeviceUseCase,
) : BaseViewModel() {
    /**
     * Guard for initUploadRecord: a new init coroutine is launched only while this is null, and
     * scans and uploads join it first.
     */
    private var initJob: Job? = null
    /**
     * Holds the startup coroutine; the timed scan loop is its child, so cancelling this also stops
     * the loop.
     */
    private var loopJob: Job? = null
    /**
     * Parent of the device-info and setting collectors; it is replaced on each openDevice, so only
     * one device is collected at a time.
     */
    private var collectJob: Job? = null

    /* 备份目标设备 */
    private val _device = MutableStateFlow<NasDeviceInfoInClient?>(null)

    /* 选择要上传的设备 */
    val device = _device
    /**
     * Passed straight through from the login use case.
     */
    val deviceOnlineState: StateFlow<Boolean> = loginDeviceUseCase.deviceOnlineState

    /**
     * Placeholder until the device setting flow emits; the account falls back to "" when no
     * account is current.
     */
    private val _setting = MutableStateFlow(
        NasSetting("", deviceAPHolder.currentAccount?.account ?: "", false, false, 0, 0L, "个人空间")
    )
    val setting: StateFlow<NasSetting> = _setting

    val syncState: StateFlow<State> = syncFileUseCase.syncState

    private val _spaceList = MutableStateFlow<List<UserSpace>>(emptyList())
    val spaceList: StateFlow<List<UserSpace>> = _spaceList

    private val _currentSpace = MutableStateFlow<UserSpace?>(null)
    val currentSpace: StateFlow<UserSpace?> = _currentSpace

    private val _userInfo = MutableStateFlow(StoreUser(account = deviceAPHolder.currentAccount?.account ?: ""))

    init {
        loopJob = viewModelScope.launch(Dispatchers.IO) {
            val account = deviceAPHolder.currentAccount?.account
            _spaceList.value = getAllSpaceUseCase(account)
            // The key is the account followed by the suffix, e.g. account "a1" gives
            // "a1_KEY_LAST_SPACE"; a null account interpolates as "null".
            val name = sp.getString("$account$KEY_LAST_SPACE", null)
            val list = getAllSpaceUseCase(account)
            // With no saved name, the first space is chosen. A saved name that is missing from the
            // list gives null, as does an empty list.
            _currentSpace.value = if (name.isNullOrEmpty()) {
                list.firstOrNull()
            } else {
                list.firstOrNull {
                    it.name == name
                }
            }
            // Periodic local scan every two minutes
            launch {
                // The first scan runs only after the first full delay, not at startup.
                while (true) {
                    delay(120 * 1000)
                    scanAndSyncFiles()
                }
            }
        }
        // A device is opened only when the current account exists and has a deviceId.
        deviceAPHolder.currentAccount?.deviceId?.let {
            openDevice(it)
        }
    }

    /**
     * Returning on an equal space skips a redundant preference write. The key matches the one read
     * in init, so the choice is restored next time.
     */
    fun changeMediaSpace(space: UserSpace) {
        if (_currentSpace.value == space) return
        sp.edit().apply {
            putString("${deviceAPHolder.currentAccount?.account}$KEY_LAST_SPACE", space.name)
            apply()
        }
        _currentSpace.value = space
    }

    private fun initUploadRecord() {
        if (initJob == null) {
            initJob = viewModelScope.launch {
                initJob = null
            }
        }
    }

    private fun openDevice(id: String) {
        // Cancelling first stops collectors for a previously opened device from feeding the shared
        // state.
        collectJob?.cancel()
        collectJob = viewModelScope.launch(Dispatchers.IO) {
            val account = deviceAPHolder.currentAccount ?: return@launch
            launch {
                getDeviceInfo(id).onEach {
                    LoggerFactory.getLogger("MainVM").log("数据库变动，更新device info")
                    // Null emissions are ignored. Both use cases get netInfo before _device is
                    // set, so scanAndSyncFiles, which needs a non-null device, never runs before
                    // they are initialised.
                    it?.let { device ->
                        initUploadRecord()
                        syncFileUseCase.initDevice(device.netInfo)
                        downloadFileUseCase.initDevice(device.netInfo)
                        _device.value = device
                        /* 查询UserSpaceList */
                        _spaceList.value = getAllSpaceUseCase(deviceAPHolder.currentAccount?.account)
                    }
                }.collect()
            }
            launch {
                getDeviceSettingUseCase.getSettingFlow(account.account, id).onEach {
                    LoggerFactory.getLogger("MainVM").log("数据库变动，更新device setting")
                    if (it != null) {
                        _setting.value = it
                        syncFileUseCase.resetSetting(it)
                        // Rule 1 triggers a scan on every setting emission, gated by the checks in
                        // scanAndSyncFiles; the scan reads the setting just handed on.
                        if (it.autoBackup && it.autoBackupRule == 1) {
                            initUploadRecord()
                            scanAndSyncFiles()
                        }
                    } else {
                        // With no stored setting for this account and device, a default is written
                        // with auto backup off, the space path "share_" plus the account, and the
                        // "/MobileBackup" backup path.
                        saveDeviceSettingUseCase(NasSetting(
                            account.deviceId,
                            account.account,
                            false,
                            false,
                            0,
                            0L,
                            "个人空间",
                            spacePath = "share_${account.account}",
                            backupPath = "/MobileBackup",
                        ))
                    }
                }.collect()
            }
        }
    }

    /**
     * Re-queues failed tasks off the main thread, without the network or progress checks used by
     * scanAndSyncFiles.
     */
    fun retrySync() {
        viewModelScope.launch(Dispatchers.IO) {
            syncFileUseCase.retryErrorTask()
        }
    }

    /**
     * Checks run in order: network, device, then whether a sync is already in progress. Any failed
     * check returns without launching. The catch only sees exceptions thrown by these checks or by
     * launch itself, not those inside the launched coroutine.
     */
    fun scanAndSyncFiles(){
        try {
            if(!NetworkState.isNetworkAvailable()) return
            if(device.value == null) return
            val isRunning = syncState.value is StateProgress
            LoggerFactory.getLogger(MainViewModel::class.java.name).log("invoke scan local: ${!isRunning}")
            if(isRunning) return
            viewModelScope.launch(Dispatchers.IO) {
                // Waits for any pending init coroutine so the sync starts after it.
                initJob?.join()
                syncFileUseCase()
            }
        } catch (e: Exception) {
            LoggerFactory.getLogger(MainViewModel::class.java.name).error(e, "scan local failed")
        }
    }

    /**
     * Uploads the given media right away, bypassing the network and in-progress checks.
     */
    fun syncSelect(
        media: List<MediaData>,
        spacePath: String,
        pathWithoutSpace: String,
        targetAlbumId: Long? = null,
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            initJob?.join()
            syncFileUseCase.upload(media, spacePath, pathWithoutSpace, targetAlbumId)
        }
    }

    suspend fun clearAllLocalRecord() {
        deleteLocalFileRecordUseCase()
    }

    /**
     * Passes the vararg files on as a list and returns at once; the download runs on the IO
     * dispatcher.
     */
    fun downSelect(vararg file: RemoteFile) {
        viewModelScope.launch(Dispatchers.IO) {
            downloadFileUseCase.download(file.toList())
        }
    }

    /**
     * Suspends until logout finishes, then navigates to the bound-device list with popUpTo(0). A
     * null controller only logs out.
     */
    suspend fun logout(controller: NavController?, clearAll: Boolean) {
        loginDeviceUseCase.logout(clearAll)
        controller?.navigate(ApplicationScreen.PAGE_BIND_DEVICE_LIST.info.path) {
            popUpTo(0)
        }
    }

    /**
     * Cancels the three tracked jobs in addition to the cancellation viewModelScope already
     * applies.
     */
    override fun onCleared() {
        super.onCleared()
        initJob?.cancel()
        loopJob?.cancel()
        collectJob?.cancel()
    }

    companion object {
        /**
         * Appended to the account name to form the per-account preference key for the last chosen
         * space.
         */
        private const val KEY_LAST_SPACE = "_KEY_LAST_SPACE"
    }
}
