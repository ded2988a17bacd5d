/*
 * Listens on a UDP multicast group for JSON announcements from NAS devices and publishes the scan
 * status and the discovered devices as state flows. startScan resets the state and launches a
 * receive loop on an IO coroutine. With a timeout it also launches a timer that ends the scan and
 * reports the result. receiveMessage turns each packet into a device-list update. stopScan cancels
 * both jobs and closes the socket; destroy also cancels the scope, after which it launches no new
 * coroutines.
 */
package com.telvevel.client.base.client.broadcast

import com.google.gson.Gson
import com.telvevel.base.model.State
import com.telvevel.base.model.StateFailed
import com.telvevel.base.model.StateIdle
import com.telvevel.base.model.StateProgress
import com.telvevel.protocol.model.NasBroadCastInfo
import network.NetworkState
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class BroadCastScanner(private val gson: Gson) {
    private var scanJob: Job? = null
    private var countDownJob: Job? = null
    private var socket: MulticastSocket? = null
    private var inetAddress: InetAddress? = null
    private val mainScope = CoroutineScope(Dispatchers.IO)

    private val _scanState = MutableStateFlow<State>(StateIdle)
    val scanState: StateFlow<State> = _scanState

    private val _devices = MutableStateFlow<List<NasBroadCastInfo>>(listOf())
    val devices: StateFlow<List<NasBroadCastInfo>> = _devices

    /**
     * Parse errors are swallowed, so a malformed packet is simply dropped.
     */
    private fun receiveMessage(str: String, host: String) {
        try {
            val info = gson.fromJson(str, NasBroadCastInfo::class.java)
            if (info.app != "mobile_nas") return //过滤无关信息
            _devices.value.toMutableList().let { list ->
                list.removeAll { it.identify == info.identify }
                list.add(info.copy(ip = host))
                if (list.size > 1) {
                    list.sortBy { it.identify }
                }
                _devices.value = list
            }
        } catch (ex: Exception) {
        }
    }

    fun destroy() {
        stopScan()
        mainScope.cancel()
    }

    fun startScan(timeout: Long? = null) {
        // Ends any previous scan first, so a restart does not leave a second listener bound to
        // LISTEN_PORT.
        scanJob?.cancel()
        countDownJob?.cancel()
        socket?.close()
        _devices.value = listOf()

        scanJob = mainScope.launch(Dispatchers.IO) {
            try {
                _scanState.value = StateProgress()
                socket = MulticastSocket(LISTEN_PORT)
                inetAddress = InetAddress.getByName(IP)
                socket?.joinGroup(inetAddress)

                val receiveData = ByteArray(LENGTH)
                // One buffer is reused for every packet; payloads longer than LENGTH are
                // truncated, and only receivePacket.length bytes are decoded.
                val receivePacket = DatagramPacket(receiveData, LENGTH, inetAddress, LISTEN_PORT)

                var count = 0
                while (isActive) {
                    val isConnected = NetworkState.isNetworkAvailable() && NetworkState.isWifiConnected()
                    if (isConnected) {
                        // Blocks until a packet arrives; cancelling the coroutine does not
                        // interrupt it, but closing the socket does.
                        socket?.receive(receivePacket)
                        // InetAddress.toString gives "hostname/ip", so only the text after the
                        // last slash is kept.
                        receiveMessage(
                            String(receiveData, 0, receivePacket.length),
                            receivePacket.address.toString().run { substring(lastIndexOf("/") + 1) }
                        )
                    } else {
                        // give up after the third check without a connection
                        count++
                        if (count > 2) throw Exception(TAG_WIFI)
                        // Misses one and two each wait 2 s, and the third throws, so Wi-Fi loss
                        // fails after about 4 s.
                        delay(2000)
                    }
                }
            } catch (ce: Exception) {
                // Cancellation, or the error raised by a socket closed during cancellation, exits
                // without changing state. This leaves whatever stopScan or the timer set.
                if (ce is CancellationException || !isActive) {
                    return@launch
                } else {
                    // The message is the marker for the Wi-Fi failure. The countdown is cancelled
                    // so the timer cannot later overwrite this state.
                    if (ce.message == TAG_WIFI) {
                        countDownJob?.cancel()
                        _scanState.value = StateFailed(
                            tag = TAG_WIFI,
                            message = "无wifi连接",
                        )
                    } else {
                        _scanState.value = StateIdle
                    }
                }
            }
        }
        if (timeout != null) {
            // When time runs out, the scan is stopped, and the result depends only on whether any
            // device was seen.
            countDownJob = mainScope.launch {
                delay(timeout)
                scanJob?.cancel()
                if (_devices.value.isEmpty()) {
                    _scanState.value = StateFailed(
                        message = "未检测到附近的示例NAS设备，请确保当前手机与示例NAS设备连接了同一WIFI",
                    )
                } else {
                    _scanState.value = StateIdle
                }
            }
        }
    }

    fun stopScan() {
        try {
            scanJob?.cancel()
            countDownJob?.cancel()
            _scanState.value = StateIdle
            // leaveGroup can throw; close sits outside the try so it still runs.
            socket?.leaveGroup(inetAddress)
        } catch (ex: Exception) {
        }
        socket?.close()
    }

    companion object {
        const val LOG = false
        private const val LISTEN_PORT = 8888
        private const val LENGTH = 1024
        private const val IP = "224.0.0.100"

        private const val TAG_WIFI = "tag_wifi"
    }
}
