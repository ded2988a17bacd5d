package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import g.AppContextHolder
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * The phone's network as the system reports it.
 */
object NetworkState {

    private fun connectivity(context: Context) =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The active network is connected.
     */
    fun isNetworkAvailable(context: Context = AppContextHolder.getApp()): Boolean {
        return connectivity(context).activeNetworkInfo?.isConnected == true
    }

    /**
     * The active network is a connected Wi-Fi.
     */
    fun isWifiConnected(context: Context = AppContextHolder.getApp()): Boolean {
        val info = connectivity(context).activeNetworkInfo ?: return false
        return info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * The phone's IPv4 address on Wi-Fi, "0.0.0.0" when it has none.
     */
    fun getIpAddress(context: Context = AppContextHolder.getApp()): String {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The int holds the address in network order, lowest byte first.
        val ip = wifi.connectionInfo?.ipAddress ?: 0
        return "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}"
    }

    /**
     * The host answers within 3 s.
     */
    fun isHostReachable(host: String?): Boolean {
        if (host.isNullOrEmpty()) return false
        return try {
            InetAddress.getByName(host).isReachable(3000)
        } catch (e: UnknownHostException) {
            false
        }
    }
}
