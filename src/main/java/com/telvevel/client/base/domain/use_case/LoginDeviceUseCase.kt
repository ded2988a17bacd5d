/*
 * Logs a user into a device by trying a local host and then a remote host, keeps a websocket loop
 * running against the host that accepted the login, and records that device and host in the shared
 * DeviceAPHolder. invoke works out the remote address, passes the candidates to loopLogin (which
 * calls requestLogin once per host), and on success starts loopWebSocket. loopJob and sendChannel
 * track the single websocket loop, and every start of a loop first closes both through
 * disconnectWebSocket. logout and disconnectWebSocket tear the connection down again.
 */
package com.telvevel.client.base.domain.use_case

import android.content.Context
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.domain.model.UseCaseException
import com.telvevel.client.base.domain.repository.NasDeviceRepository
import com.telvevel.protocol.model.response.LoginInfo
import io.ktor.client.HttpClient
import io.ktor.http.Url
import io.ktor.http.cio.websocket.Frame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableStateFlow
import logging.Logger

/**
 * 登录设备
 */
class LoginDeviceUseCase(
    val nasDeviceRepository: NasDeviceRepository,
    private val getRemoteDeviceInfoUseCase: GetRemoteDeviceInfoUseCase,
    httpClient: HttpClient,
    deviceAPHolder: DeviceAPHolder,
    context: Context,
) : BaseUseCase(context, httpClient, deviceAPHolder) {

    /**
     * Returns the first host, in list order, whose requestLogin call does not throw; it recurses
     * with idx + 1 after each failure.
     */
    private suspend fun loopLogin(
        hosts: List<String>,
        remoteHost: String?,
        user: String,
        password: String?,
        idx: Int = 0,
        deviceId: String? = null,
        uerId: String? = null
    ): String {
        // This index is read outside the try, so an empty list or an out-of-range idx throws here
        // and no other host is tried.
        val host = hosts[idx]
        try {
            // 尝试登录
            requestLogin(
                host = host,
                remoteHost = remoteHost,
                user = user,
                password = password,
                deviceId = deviceId,
                userId = uerId
            )
            // The LoginInfo result is not used here; the caller only needs to know which host
            // succeeded.
            return host
        } catch (e: Exception) {
            // 登录失败,且有下一个host
            if (idx + 1 < hosts.size) {
                // 尝试登录下一个
                Logger.tag("LoginDeviceUseCase")
                    .e(
                        "登录失败($host), ${e.message}" +
                                "\n尝试下一个host登录(${idx + 1}, ${hosts[idx + 1]})\n${hosts.joinToString { buildString() { append(it) } }}"
                    )
                // With hosts [local, remote], a failure on local retries with idx 1; if remote
                // also fails, only remote's exception reaches the caller.
                return loopLogin(
                    hosts = hosts,
                    remoteHost = remoteHost,
                    user = user,
                    password = password,
                    idx = idx + 1,
                    deviceId = deviceId,
                    uerId = uerId
                )
            } else {
                // 无下一个host,直接抛出异常
                throw e
            }
        }
    }

    /**
     * The coroutine running loopWebSocketBody, or null when no websocket loop is active.
     */
    private var loopJob: Job? = null

    /**
     * Not tied to any lifecycle; each loop is stopped individually through loopJob.
     */
    private val mainScope: CoroutineScope = CoroutineScope(Dispatchers.IO)


    /**
     * 保持websocket长链接
     */
    private fun loopWebSocket(
        host: String,
        port: Int? = null,
    ) = disconnectWebSocket().also {
        // disconnectWebSocket has already run via also, so the previous job is cancelled before
        // this one is stored.
        loopJob = mainScope.launch(Dispatchers.IO) {
            loopWebSocketBody(host, port, this@LoginDeviceUseCase)
        }
    }

    /**
     * 登录返回token
     */
    private suspend fun requestLogin(
        host: String,
        remoteHost: String?,
        user: String,
        password: String?,
        deviceId: String? = null,
        userId: String? = null
    ): LoginInfo = withContext(Dispatchers.IO) {
        // deviceId and userId carry the phone and SMS code of a first registration.
        return@withContext LoginDeviceUseCaseRequestLogin(
            userInDevice = user,
            pwdInDevice = password ?: "",
            phone = deviceId,
            code = userId,
            host = host,
            lduc = this@LoginDeviceUseCase,
            remoteHost = remoteHost
        )()
    }


    /***
     * 用当前host重新连接websocket
     */
    fun connectWebSocket() {
        try {
            disconnectWebSocket()
            // currentHost holds a full URL, and Url splits it into host and port; a parse error is
            // swallowed, so no websocket is opened.
            val host = Url(deviceAPHolder.currentHost.value)
            loopWebSocket(host = host.host, port = host.port)
        } catch (e: Exception) {
        }
    }

    /**
     * 断开websocket
     */
    fun disconnectWebSocket() {
        try {
            // The outgoing channel is closed before the job is cancelled, and any error is
            // swallowed, so this method never throws.
            sendChannel?.close()
            sendChannel = null
            loopJob?.cancel()
            loopJob = null
        } catch (e: Exception) {
        }

    }

    /**
     * 执行用例
     */
    suspend operator fun invoke(
        deviceId: String,
        deviceNasId: String?,
        localHost: String,
        remoteHost: String?,
        account: String,
        password: String,
        phone: String? = null,
        verifyCode: String? = null,
    ) {
        // Stops the previous websocket loop so it does not keep running against the old host
        // during the new login.
        loopJob?.cancel()
        try {
            Logger.tag("LoginDeviceUseCase").e("登录: localHost:$localHost, remoteHost:$remoteHost \nuser:$account")

            // 构建nas的中继访问地址
            val nasRelayHost = if (deviceNasId.isNullOrEmpty()) null else "http://$deviceNasId.nas.example"

            // 获取远程设备信息, 取不到时使用中继地址
            val rHost =
                (if (remoteHost == null && deviceNasId != null) try {
                    // Only the remote address whose nasId equals deviceNasId is used.
                    getRemoteDeviceInfoUseCase(listOf(deviceNasId)).firstOrNull { it.nasId == deviceNasId }?.remote
                } catch (e: Exception) {
                    // A failed lookup becomes null, so the fallback to nasRelayHost applies. When
                    // remoteHost is given, the lookup is skipped and rHost is the relay address,
                    // or null if there is no nasId.
                    null
                } else null) ?: nasRelayHost

            // 执行登录
            val validHost = loopLogin(
                hosts = listOfNotNull(localHost, remoteHost ?: rHost),
                remoteHost = rHost,
                user = account,
                password = password,
                deviceId = phone,
                uerId = verifyCode
            )

            // 打开websocket
            loopWebSocket(host = validHost)


            // Device and host are saved only after a successful login, so a failure never leaves a
            // half-set holder.
            deviceAPHolder.setCurrentDevice(deviceId, account)
            deviceAPHolder.setHost(validHost, localHost, rHost)
            deviceOnlineState.value = true
        } catch (e: Exception) {
            // Any failure clears the holder, even if a websocket loop was already started.
            deviceAPHolder.clear()
            Logger.tag("LoginDeviceUseCase").error(e, "login device failed")
            // Other exceptions are wrapped in UseCaseException, so callers only need to catch one
            // type.
            if (e is UseCaseException) {
                throw e
            } else throw UseCaseException(msg = e.message ?: "登录失败")
        }
    }


    /**
     * 退出账号
     */
    suspend fun logout(clearPassword: Boolean) {
        // 修改在线状态
        deviceOnlineState.value = true
        //使用不保存密码登录, 清除保存的密码
        if (clearPassword) {
            // Runs before the logout request and the clear, so the password is dropped even if the
            // request fails.
            deviceAPHolder.clearCurrentDeviceAccountPassword()
        }
        // The logout request goes out while the token is still set, so the device can end that
        // session. A failed logout request is ignored, so the websocket is still closed afterwards.
        runCatching { postRemoteDataWithNothing(path = "/logout") }
        // 清除登录token
        deviceAPHolder.clear()

        // The websocket is closed last, after the token has been cleared.
        disconnectWebSocket()
    }

    /**
     * 设备在线检测
     */
    val deviceOnlineState = MutableStateFlow(true)


    /**
     * Outgoing websocket frame channel; disconnectWebSocket closes it and resets it to null.
     */
    private var sendChannel: SendChannel<Frame>? = null
}
