/*
 * Decides which screen the app opens at startup, and logs in to the saved device when it can.
 * invoke loads the holder's stored state, reads the current account, and goes to the bind-device
 * list when there is none. Otherwise loginDevice fetches that device's info and logs in, giving
 * the main page with the device id. Any exception is logged, the holder is cleared, and the list
 * screen is returned.
 */
package com.meltavex.nas.client.domain.user_case

import android.content.SharedPreferences
import com.meltavex.app_ui_base.ui.ApplicationScreen
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.DeviceAccount
import com.telvevel.client.base.domain.model.NasDeviceInfoInClient
import com.telvevel.client.base.domain.use_case.LoginDeviceUseCase
import network.NetworkState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.LoggerFactory

class InitUseCase(
    private val sp: SharedPreferences,
    private val loginDeviceUseCase: LoginDeviceUseCase,
    private val deviceAPHolder: DeviceAPHolder,
    private val getDeviceInfoUseCase: GetDeviceInfoUseCase
) {
    // The phone and the device count as being on the same LAN when the first three octets of their addresses match
    private suspend fun checkWifi(client: NasDeviceInfoInClient?) = withContext(Dispatchers.IO) {
        // Both Wi-Fi and general connectivity must be present; either missing throws before
        // addresses are compared.
        if (!NetworkState.isWifiConnected() || !NetworkState.isNetworkAvailable()) {
            throw Exception("未连接wifi")
        }
        val localIpSegment = NetworkState.getIpAddress().split(".").mapNotNull { it.toIntOrNull() }
            .takeIf { it.size > 3 }?.subList(0, 3)?.toTypedArray()
        val deviceIpSegment = client?.netInfo?.address?.split(".")?.mapNotNull { it.toIntOrNull() }
            ?.takeIf { it.size > 3 }?.subList(0, 3)?.toTypedArray()
        // Throws when the device segment is null (no client or address) or differs from the local
        // one, including when the local segment is null.
        if (deviceIpSegment?.contentEquals(localIpSegment) != true) {
            throw Exception("不在同一个局域网内")
        }
    }

    private suspend fun loginDevice(account: DeviceAccount): Pair<ApplicationScreen, Map<String, String>>? {
        val deviceInfo = getDeviceInfoUseCase.getDevice(account.deviceId)
        LoggerFactory.getLogger("Init_UseCase").error("只有一台设备, 获取本地设备信息: ${account.deviceId}-${account.account}")
        // A null result tells invoke to fall back to the device list instead of logging in.
        deviceInfo ?: return null

        LoggerFactory.getLogger("Init_UseCase").error("只有一台设备, 直接连接: ${account.deviceId}-${account.account}")
        // Ids and local host come from the fetched device info, while remote host and credentials
        // come from the saved account; a thrown error reaches invoke's catch.
        loginDeviceUseCase.invoke(
            deviceId = deviceInfo.netInfo.id,
            deviceNasId = deviceInfo.netInfo.nas_id,
            localHost = deviceInfo.netInfo.httpHost,
            remoteHost = account.remoteHost,
            account = account.account,
            password = account.pwd
        )

        LoggerFactory.getLogger("Init_UseCase").error("只有一台设备, 连接成功，进入主页面: ${account.deviceId}-${account.account}")
        return ApplicationScreen.PAGE_MAIN to mapOf(
            "deviceId" to account.deviceId
        )
    }

    suspend operator fun invoke(): Pair<ApplicationScreen, Map<String, String>> {
        try {
            LoggerFactory.getLogger("Init_UseCase").error("不是第一次进入，读取本地信息")
            // Must run before bindDevices and currentAccount are read, since both come from the
            // holder's loaded state.
            deviceAPHolder.init()
            // Used only to log how many devices are stored.
            val localDevices = deviceAPHolder.bindDevices.value
            val localDeviceSize = localDevices.size
            LoggerFactory.getLogger("Init_UseCase").error("本地保存的设备数量: $localDeviceSize")

            val account = deviceAPHolder.currentAccount
            LoggerFactory.getLogger("Init_UseCase").error("当前的设备账号: $account")

            if (account == null) {
                LoggerFactory.getLogger("Init_UseCase").error("没有登录过的设备(设备数量:${localDeviceSize})，直接进入设备列表页")
                return ApplicationScreen.PAGE_BIND_DEVICE_LIST to emptyMap()
            }

            val inMainPage = loginDevice(account)
            return if (inMainPage != null) {
                inMainPage
            } else {
                LoggerFactory.getLogger("Init_UseCase").error("其他情况,进入搜索页")
                ApplicationScreen.PAGE_BIND_DEVICE_LIST to emptyMap()
            }
        } catch (e: Exception) {
            LoggerFactory.getLogger("Init_UseCase").error(
                e, "初始化失败"
            )
            // Drops the holder's state after any failure, so the list screen starts without a
            // half-loaded account.
            deviceAPHolder.clear()
            return ApplicationScreen.PAGE_BIND_DEVICE_LIST to emptyMap()
        }
    }
}
