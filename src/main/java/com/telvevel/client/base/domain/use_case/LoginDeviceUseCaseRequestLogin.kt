/*
 * Logs a user into a device and caches the result locally. The password is hashed, and a literal
 * IPv4 host must pass the LAN check first. Candidate hosts from lduc are tried in order until one
 * answers. On success, the account is stored in the holder, the device's net info is updated, and
 * its storage records are replaced.
 */
package com.telvevel.client.base.domain.use_case

import com.telvevel.base.util.encrypt.md5
import com.telvevel.client.base.domain.model.DeviceAccount
import com.telvevel.client.base.domain.model.NasNetInfoInClient
import com.telvevel.client.base.domain.model.StorageInfoInClient
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.protocol.model.RemoteData
import com.telvevel.protocol.model.response.LoginInfo
import com.telvevel.protocol.model.response.LoginParam

import util.HostUtils

import io.ktor.http.Url

import log.LoggerFactory

class LoginDeviceUseCaseRequestLogin(
    private val userInDevice: String,
    private val pwdInDevice: String,
    private val phone: String?,
    private val code: String?,
    private val host: String,
    private val lduc: LoginDeviceUseCase,
    private val remoteHost: String?,
) {
    suspend operator fun invoke(): LoginInfo {
        // Only the MD5 hash goes over the wire, while the DeviceAccount below keeps pwdInDevice as
        // given.
        val p = LoginParam(userInDevice, pwdInDevice.md5(), phone = phone, code = code)
        val hostName = Url(host).host
        // Only hosts written as IPv4 literals get the LAN check; a domain name skips it.
        if (HostUtils.isIpV4Address(hostName)) {
            if (!lduc.isLanIpAvailable(hostName)) {
                throw UseCaseException("设备不在同一个局域网内")
            }
        }

        val url = "/login"
        val hostArr = lduc.getHostArray(host, url)
        var rsp: RemoteData<LoginInfo>? = null
        // Try each candidate host in turn; a fallback host that answers becomes the active one.
        for (i in 0 until hostArr.size) {
            val h = hostArr[i]
            try {
                rsp = lduc.request<RemoteData<LoginInfo>>(h, "post", data = p)
                // Index 0 is the host already in use, so only a fallback that answers is switched
                // to.
                if (i != 0) {
                    val hostUrl = Url(h)
                    val port = hostUrl.port.takeIf { it != 80 }?.let { ":$it" } ?: ""
                    lduc.deviceAPHolder.switchHost("${hostUrl.protocol.name}://${hostUrl.host}$port")
                }
                break
            } catch (e: Exception) {
                // The next candidate is passed in, or null once the last host has failed.
                lduc.handleError(e, hostArr.getOrNull(i + 1), url)
            }
        }
        // Still null when hostArr is empty or every host threw.
        if (rsp == null) {
            throw UseCaseException("请求失败")
        }

        // Both 200 and 20000 count as success.
        if (rsp.code != 200 && rsp.code != 20000) {
            LoggerFactory.getLogger("BASE_USE_CASE").e("请求失败($host/$url): param:$p, ${rsp.code} -> ${rsp.msg}")
            throw UseCaseException(rsp.msg ?: "请求失败")
        }

        // Data is assumed present once the code is a success code.
        val info = rsp.data!!
        val device = info.device ?: throw UseCaseException("获取设备信息失败")
        lduc.deviceAPHolder.appendDevice(
            DeviceAccount(
                deviceId = device.id,
                pwd = pwdInDevice,
                account = userInDevice,
                token = info.token,
                remoteHost = remoteHost,
            )
        )

        val info2 = NasNetInfoInClient(
            id = device.id,
            nas_id = device.nasId,
            name = device.name,
            admin = device.admin,
            address = device.address,
            platform = device.platform,
            ftpPort = device.ftpPort,
            smbPort = device.smbPort,
            httpPort = device.httpPort,
            model = device.model,
            deviceToken = info.token,
        )
        lduc.nasDeviceRepository.updateNasNetInfo(arrayOf(info2))

        val storageInfos = lduc.nasDeviceRepository.getAllStorageInfo(device.id)

        // Old rows are removed first so the device's storage list is replaced, not merged.
        if (storageInfos.isNotEmpty()) {
            lduc.nasDeviceRepository.removeNasStorageInfo(storageInfos.toTypedArray())
        }

        val si = device.storage.map { i ->
            StorageInfoInClient(
                owner = device.id,
                name = i.name,
                total = i.total,
                free = i.free,
            )
        }
        lduc.nasDeviceRepository.updateNasStorageInfo(si.toTypedArray())
        return info
    }
}
