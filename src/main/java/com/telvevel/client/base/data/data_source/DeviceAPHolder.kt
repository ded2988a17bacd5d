/*
 * Keeps an in-memory list of device accounts, stores it in SharedPreferences as encrypted JSON,
 * and tracks which account is current and which host is active. init must run first: it decrypts
 * and parses the stored list, publishes it to bindDevices, and restores currentAccount from the
 * last-connected id. appendDevice, clearCurrentDeviceAccountPassword and deleteDevice change the
 * list while holding a lock on it, save it again, then publish a copy. Host state is separate:
 * setHost records the local and remote hosts, and switchHost publishes the active one through
 * currentHost.
 */
package com.telvevel.client.base.data.data_source

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telvevel.client.base.domain.model.DeviceAccount
import com.telvevel.nativelib.NativeLib
import crypto.ByteEncoder
import crypto.CipherHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import logging.LoggerFactory

class DeviceAPHolder(
    private val context: Context,
    private val sharedPreferences: SharedPreferences,
    private val gson: Gson
) {

    var currentAccount: DeviceAccount? = null
        private set

    /**
     * This list is the working copy of every account, and the writers lock on it. bindDevices only
     * receives copies made with toList, so collectors never see later changes to the list.
     */
    private val allLocalDevice = arrayListOf<DeviceAccount>()

    private val _bindDevices = MutableStateFlow<List<DeviceAccount>>(emptyList())
    val bindDevices: StateFlow<List<DeviceAccount>> = _bindDevices

    fun init() {
        val spValue = sharedPreferences.getString("KEY_REMOTE_CLIENT_AP", "")
        LoggerFactory.getLogger("DeviceAPHolder").e("from sp: $spValue")

        // A missing or empty value leaves the list empty. A decryption or parse failure is logged
        // and also leaves the list as it was, so the lookup below then finds no match.
        if (!spValue.isNullOrEmpty()) {
            try {
                val key = NativeLib.gk(context).toByteArray()
                val iv: ByteArray = NativeLib.giv(context).toByteArray()

                val decrypt =
                    String(CipherHelper.decrypt(spValue, key, "AES/CBC/PKCS5Padding", iv))
                LoggerFactory.getLogger("DeviceAPHolder").e("解密完成")

                gson.fromJson<List<DeviceAccount>>(
                    decrypt,
                    object : TypeToken<List<DeviceAccount>>() {}.type
                ).also {
                    allLocalDevice.addAll(it)
                    _bindDevices.value = allLocalDevice.toList()
                }
            } catch (e: Exception) {
                LoggerFactory.getLogger("DeviceAPHolder").error(e, "解析失败: $spValue")
            }
        }

        // 上次最后一次成功连接的设备
        val lastDeviceId = sharedPreferences.getString("KEY_LAST_CONNECT_SERVER", "")
        // The lookup matches on deviceId only. When no id was saved, it compares against the empty
        // string.
        currentAccount = allLocalDevice.find { it.deviceId == lastDeviceId }
    }

    /**
     * Serializes the whole list, encrypts it with AES/CBC/PKCS5Padding, encodes it with
     * ByteEncoder and overwrites the one preference key that init reads. On failure the error is
     * logged and the stored value keeps its earlier contents.
     */
    private fun save() {
        try {
            val json = gson.toJson(allLocalDevice)
            val key = NativeLib.gk(context).toByteArray()
            val iv: ByteArray = NativeLib.giv(context).toByteArray()

            val encrypt = ByteEncoder.encode(
                CipherHelper.encrypt(json.toByteArray(), key, "AES", "AES/CBC/PKCS5Padding", iv, true)
            )
            sharedPreferences.edit {
                putString("KEY_REMOTE_CLIENT_AP", encrypt)
            }
            LoggerFactory.getLogger("DeviceAPHolder").e("加密完成\nencrypt => $encrypt")
        } catch (e: Exception) {
            LoggerFactory.getLogger("DeviceAPHolder").error(e, "加密失败")
        }
    }

    /**
     * Replaces any entries with the same deviceId by the new one, placed at the end. For example,
     * [A(id1), B(id2)] plus a changed B'(id2) becomes [A, B'], which is then saved. If the
     * existing entry equals deviceAccount, nothing is saved or published, but setCurrent still
     * applies.
     */
    suspend fun appendDevice(deviceAccount: DeviceAccount, setCurrent: Boolean = false) {
        withContext(Dispatchers.IO) { synchronized(allLocalDevice) {
            val old = allLocalDevice.find { it.deviceId == deviceAccount.deviceId }
            if (old != deviceAccount) {
                allLocalDevice.removeAll { it.deviceId == deviceAccount.deviceId }
                allLocalDevice.add(deviceAccount)
                save()
                _bindDevices.value = allLocalDevice.toList()
            }
            if (setCurrent) {
                currentAccount = deviceAccount
            }
        } }
    }

    /**
     * 仅设置，不保存
     */
    fun setHost(host: String, local: String = host, remote: String? = null) {
        currentLocalHost = local
        currentRemoteHost = remote
        switchHost(host)
    }

    /**
     * The id is stored before the lookup, even when nothing matches. A match needs both deviceId
     * and account, so a known id with another account sets currentAccount to null and returns
     * false.
     */
    fun setCurrentDevice(id: String?, account: String?): Boolean {
        sharedPreferences.edit {
            putString("KEY_LAST_CONNECT_SERVER", id)
        }
        if (id == null) {
            currentAccount = null
            return false
        } else {
            currentAccount = allLocalDevice.find { it.deviceId == id && it.account == account }
            return currentAccount != null
        }
    }

    /**
     * Only the current selection and its stored id are cleared. The device list stays as it is.
     */
    suspend fun clear() {
        currentAccount = null
        sharedPreferences.edit {
            putString("KEY_LAST_CONNECT_SERVER", null)
        }
    }

    /**
     * Blanks pwd and token on the current device's entry and moves that entry to index 0. It
     * returns without saving when there is no current account or its id is not in the list.
     * currentAccount keeps the old object.
     */
    suspend fun clearCurrentDeviceAccountPassword() {
        withContext(Dispatchers.IO) { synchronized(allLocalDevice) {
            val currentId = currentAccount?.deviceId ?: return@withContext
            val old = allLocalDevice.find { it.deviceId == currentId } ?: return@withContext
            allLocalDevice.remove(old)
            allLocalDevice.add(0, old.copy(pwd = "", token = ""))
            save()
            _bindDevices.value = allLocalDevice.toList()
        } }
    }

    /**
     * Removes every entry with this id. A null or unknown id returns before anything is saved.
     */
    suspend fun deleteDevice(deviceId: String?) {
        withContext(Dispatchers.IO) { synchronized(allLocalDevice) {
            if (deviceId == null) return@withContext
            val old = allLocalDevice.filter { it.deviceId == deviceId }
            if (old.isEmpty()) return@withContext
            allLocalDevice.removeAll(old)
            save()

            _bindDevices.value = allLocalDevice.toList()
        } }
    }

    private val _currentHost = MutableStateFlow<String>("")

    var currentLocalHost = ""
        private set

    var currentRemoteHost: String? = null
        private set

    /**
     * Switches between the two recorded hosts. For example, with local "a", remote "b" and current
     * "a" it returns "b", and with current "b" it returns "a". Any other current value is returned
     * unchanged.
     */
    val nextHost: String?
        get() {
            val value = currentHost.value
            return if (value == currentLocalHost) {
                currentRemoteHost
            } else if (value == currentRemoteHost) {
                currentLocalHost
            } else {
                currentHost.value
            }
        }

    val currentHost: StateFlow<String> = _currentHost
    /**
     * token follows currentAccount, so it is null after clear or after setCurrentDevice finds no
     * match.
     */
    val token get() = currentAccount?.token

    /**
     * 相同不切换
     */
    fun switchHost(host: String) {
        // An equal host skips both the log line and the publish.
        if (host == _currentHost.value) {
            return
        }
        LoggerFactory.getLogger("DeviceAPHolder").e("set host to $host -> (local:${currentLocalHost}, remote:${currentRemoteHost})")
        _currentHost.value = host
    }

    companion object {
        private const val base64Flag = 31
    }

}
