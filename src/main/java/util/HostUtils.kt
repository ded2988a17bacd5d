package util

import android.content.Context
import java.net.InetAddress
import network.NetworkState

/**
 * Host lists and host classification for requests to the NAS.
 *
 * checker asks the device's remote host whether the device is online (null: unknown).
 */
class HostUtils(val checker: suspend () -> Boolean?) {

    /**
     * The URLs to try for api, in order: the device's own hosts, the remote host, then the
     * access points. Empty and repeated hosts are skipped.
     */
    fun getDeviceApList(
        deviceList: List<String>?,
        currentRemoteHost: String?,
        apList: List<String>?,
        api: String
    ): List<String> {
        return (deviceList.orEmpty() + listOfNotNull(currentRemoteHost) + apList.orEmpty())
            .filter { it.isNotBlank() }
            .map { it.trimEnd('/') + api }
            .distinct()
    }

    enum class REQUEST_METHOD {
        Get, Post
    }

    companion object {
        private val IPV4 = Regex("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")

        /**
         * The host is written as an IPv4 address (not a domain name).
         */
        fun isIpV4Address(host: String?): Boolean = host != null && IPV4.matches(host)

        /**
         * The host is an IPv4 address of a local network: private, loopback or link-local.
         */
        fun isLocalHost(host: String?): Boolean {
            if (!isIpV4Address(host)) return false
            // A literal address is parsed without a name lookup.
            val address = InetAddress.getByName(host)
            return address.isSiteLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress
        }

        /**
         * The phone itself is on a local network over Wi-Fi.
         */
        fun isLocalAddr(context: Context): Boolean {
            return NetworkState.isWifiConnected(context) && isLocalHost(NetworkState.getIpAddress(context))
        }

        fun isMatch(regex: String, input: CharSequence?): Boolean {
            return input != null && Regex(regex).matches(input)
        }
    }
}
