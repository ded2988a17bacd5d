package util

import java.net.InetAddress

/**
 * Host classification for requests to the NAS.
 */
object HostUtils {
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

    fun isMatch(regex: String, input: CharSequence?): Boolean {
        return input != null && Regex(regex).matches(input)
    }
}
