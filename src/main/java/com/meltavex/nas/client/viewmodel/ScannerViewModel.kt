/*
 * Keeps a list of bound NAS devices up to date and works out whether each one can be reached. LAN
 * broadcast results from the scanner are mirrored into devices. Each account list from
 * deviceAPHolder is matched against every stored NAS device and published as bindDevices. A
 * connection check is then launched per device: it tries the broadcast or stored address first,
 * then the address from the remote device info. Each result goes into a per-device online flow,
 * and changed addresses are written back to the repository.
 */
package com.meltavex.nas.client.viewmodel

import androidx.lifecycle.viewModelScope
import com.telvevel.base.model.State
import com.telvevel.client.base.client.broadcast.BroadCastScanner
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.DeviceAccount
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient
import com.telvevel.client.base.domain.model.RemoteDeviceInfo
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.client.base.domain.repository.NasDeviceRepository
import com.telvevel.client.base.domain.use_case.CheckDeviceEnableUseCase
import com.telvevel.client.base.domain.use_case.GetAllNasDeviceUseCase
import com.telvevel.client.base.domain.use_case.GetRemoteDeviceInfoUseCase
import com.telvevel.client.base.domain.use_case.RequestDeviceInfoUseCase
import com.telvevel.protocol.model.NasBroadCastInfo
import com.telvevel.protocol.model.NasDeviceInfoRemote
import dagger.hilt.android.lifecycle.HiltViewModel
import io.ktor.http.Url
import logging.LoggerFactory
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

@HiltViewModel
class ScannerViewModel @Inject constructor(
    private val scanner: BroadCastScanner,
    private val deviceAPHolder: DeviceAPHolder,
    private val nasDeviceRepository: NasDeviceRepository,
    private val checkDeviceEnableUseCase: CheckDeviceEnableUseCase,
    val requestDevice: RequestDeviceInfoUseCase,
    val getAllNasDeviceUseCase: GetAllNasDeviceUseCase,
    val getRemoteDeviceInfoUseCase: GetRemoteDeviceInfoUseCase
) : BaseViewModel() {
    /**
     * Overwritten with each emission of scanner.devices by the collector started in init.
     */
    private val _devices = MutableStateFlow<List<NasBroadCastInfo>>(emptyList())
    val devices: StateFlow<List<NasBroadCastInfo>> = _devices

    /**
     * Holds the stored devices whose netInfo.id matches a bound account id; it is set to an empty
     * list when nothing matches.
     */
    val bindDevices = MutableStateFlow<List<NasDeviceInfoInClient>>(emptyList())

    /**
     * Remote info for the current bound devices; it stays null until a non-empty bound list has
     * been handled, and an empty list leaves the previous value in place.
     */
    private var remoteInfo: Deferred<List<RemoteDeviceInfo>>? = null
    private var handleDeviceJob: Job? = null

    /**
     * Keyed by netInfo.id; an entry is created on first request and reads false until
     * connectDevice sets it.
     */
    private val devicesOnline = mutableMapOf<String, MutableStateFlow<Boolean>>()

    val state: StateFlow<State> = scanner.scanState

    /**
     * Connection jobs from every handleAccountData run; they are cancelled only in onCleared.
     */
    private val wsConnect = mutableListOf<Job>()

    /**
     * Returns the same flow instance for an id on every call, so a caller can observe a device
     * before its check has run.
     */
    fun getOnlineStatus(deviceId: String): MutableStateFlow<Boolean> {
        return devicesOnline.getOrPut(deviceId) {
            MutableStateFlow(false)
        }
    }

    /**
     * The collectors are launched before startScan; the scanState collector has no action and only
     * keeps that flow collected.
     */
    init {
        viewModelScope.launch {
            launch {
                scanner.scanState
                    .collect()
            }
            launch {
                scanner.devices
                    .collect {
                        _devices.value = it
                    }
            }
            launch {
                deviceAPHolder.bindDevices.collect { handleAccountDataAsync(it) }
            }
        }
        startScan()
    }

    /**
     * Only the newest account list is processed, because starting a run cancels the one still in
     * progress.
     */
    private fun handleAccountDataAsync(accounts: List<DeviceAccount>) {
        handleDeviceJob?.cancel()
        handleDeviceJob = viewModelScope.launch {
            handleAccountData(accounts)
        }
    }


    private suspend fun handleAccountData(accounts: List<DeviceAccount>) {
        try {
            val deviceIds = accounts.map { it.deviceId }
            LoggerFactory.getLogger("scanner" + hashCode()).log("device ids: ${deviceIds.joinToString { it }}")
            val nasDevices = getAllNasDeviceUseCase().filter {
                it.netInfo.id in deviceIds
            }
            // When no stored device matches, the method returns before the remote lookup, and no
            // connection jobs are started.
            if (nasDevices.isEmpty()) {
                bindDevices.value = nasDevices
                return
            }
            //预先加载remote设备信息
            val remoteInfo = coroutineScope {
                // coroutineScope returns only after this async finishes, so the stored Deferred is
                // already complete and await in connectDevice does not suspend.
                async {
                    getRemoteDeviceInfoUseCase(nasDevices.mapNotNull { it.netInfo.nas_id })
                }
            }
            // Stored before bindDevices is published, so getRemoteInfo can answer for a device as
            // soon as it appears in bindDevices.
            this.remoteInfo = remoteInfo
            bindDevices.value = nasDevices

            //与设备保持连接，连接到设备上就修复ip
            nasDevices
                .map {
                    // Launched in viewModelScope rather than as children of handleDeviceJob, so
                    // cancelling that job does not stop these checks.
                    viewModelScope.launch {
                        try {
                            connectDevice(it)
                        } catch (e: Exception) {

                        }
                    }
                }.apply {
                    wsConnect.addAll(this)
                }
        } catch (e: Exception) {
            LoggerFactory.getLogger("scanner" + hashCode()).error(e, "加载绑定设备信息失败")
        }
    }

    /**
     * 有连接的就可连接，否则尝试修复ip
     */
    private suspend fun connectDevice(local: NasDeviceInfoInClient): Boolean {
        //每个设备独立的状态
        val onlineStatusFlow = getOnlineStatus(local.netInfo.id)
        //1、先用自己本地保存的去连接，能连接上就直接修改状态
        val currentFind = scanner.devices.value.find {
            it.identify == local.netInfo.id
        }
        val currentIp = currentFind?.ip
        val check = checkDeviceEnableUseCase(currentIp ?: local.netInfo.address, local.netInfo.httpPort)
        if (check) {
            LoggerFactory.getLogger("scanner" + hashCode())
                .log("连接本地保存的信息 -> id:${local.netInfo.id}, host:${local.netInfo.httpHost}, broad(${_devices.value.size}):${currentIp}")
            onlineStatusFlow.value = true
            // Writes the broadcast IP back when it differs from the saved address; failures of the
            // write are swallowed, and the device stays online.
            if (currentIp != null && currentIp != local.netInfo.address) {
                val update = local.netInfo.copy(address = currentIp)
                try {
                    nasDeviceRepository.updateNasNetInfo(arrayOf(update))
                } catch (e: Exception) {

                }
            }
            return true
        }
        //2、本地连不上再去尝试连外网地址
        val remote = if (remoteInfo == null) {
            null
        } else {
            remoteInfo!!.await()
        }?.find {
            it.nasId == local.netInfo.nas_id
        }
        // The LAN address in the remote info is preferred over the remote one.
        val remoteAddress = remote?.local ?: remote?.remote
        val remoteHost = remoteAddress?.split("://")?.lastOrNull()
        if (remoteHost == null) {
            LoggerFactory.getLogger("scanner" + hashCode())
                .log("连接本地保存的信息失败，无remote信息 -> id:${local.netInfo.id}, host:${local.netInfo.httpHost}")
            onlineStatusFlow.value = false
            return false
        }
        val result = checkDeviceEnableUseCase(remoteHost, null)
        onlineStatusFlow.value = result
        LoggerFactory.getLogger("scanner" + hashCode())
            .log("连接remote地址(result:$result) -> id:${local.netInfo.id}, host:${remoteHost}")
        val localAddress = remote?.local
        if (localAddress != null) {
            val url = Url(localAddress)
            val port = url.port.let {
                if (it == 80) {
                    null
                } else {
                    it
                }
            }
            if (port != null) {
                val update = local.netInfo.copy(
                    address = url.host,
                    httpPort = port
                )
                try {
                    nasDeviceRepository.updateNasNetInfo(arrayOf(update))
                } catch (e: Exception) {

                }
            }
        }
        return result
    }


    /**
     * Stops the scanner and cancels every connection job collected in wsConnect.
     */
    override fun onCleared() {
        super.onCleared()
        scanner.stopScan()
        wsConnect.forEach {
            it.cancel()
        }
        wsConnect.clear()
    }

    fun startScan() {
        scanner.startScan()
    }

    /**
     * Looks up remote info for a single nasId, then requests device info from its local address,
     * or from the remote address if there is no local one. The device and the remote info are
     * returned together. A null nasId produces an empty request list.
     */
    suspend fun getRemoteDevice(nasId: String?): Pair<NasDeviceInfoRemote, RemoteDeviceInfo>? {
        try {
            val remoteInfo = getRemoteDeviceInfoUseCase(
                listOfNotNull(nasId)
            ).getOrNull(0)
                ?: throw UseCaseException("添加失败")
            LoggerFactory.getLogger("scanner" + hashCode()).log("获取外网信息成功: $remoteInfo")
            //获取本地地址进行拉取
            val local = remoteInfo.local ?: remoteInfo.remote ?: throw UseCaseException("设备地址为空")
            val device = requestDevice(local)
            return device to remoteInfo
        } catch (e: Exception) {
            // Cancellation is not logged.
            if (e is CancellationException) {

            } else {
                LoggerFactory.getLogger("scanner" + hashCode()).error(e, "获取外网信息失败")
            }
            // Callers see UseCaseException, or the cancellation itself. Other errors are wrapped
            // and keep their message when it is present.
            throw when (e) {
                is CancellationException -> e
                is UseCaseException -> e
                else -> UseCaseException(e.message ?: "添加失败")
            }
        }
    }

    /**
     * Reads only the cached result of the last handled bound list; it makes no new request.
     */
    suspend fun getRemoteInfo(nasId: String?): RemoteDeviceInfo? {
        if (nasId == null) {
            return null
        }
        return remoteInfo?.await()?.find {
            it.nasId == nasId
        }
    }

    suspend fun deleteNasFromLocal(nasId: String) {
        deviceAPHolder.deleteDevice(nasId)
    }
}
