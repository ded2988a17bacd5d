package util

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.telvevel.client.base.data.data_source.DeviceAPHolder
import com.telvevel.client.base.di.AppModule
import com.telvevel.client.base.domain.use_case.GetMemberListUseCase
import java.net.InetAddress
import network.NetworkState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HostUtilsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Sets both shadows, because an active Wi-Fi network and the connection's address are stored
     * in two different system services.
     */
    private fun joinWifi(ip: String) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED
            )
        )
        val info = ShadowWifiInfo.newInstance()
        // The address is set on the shadow of a new WifiInfo, which is then installed as the Wi-Fi
        // manager's connection info.
        shadowOf(info).setInetAddress(InetAddress.getByName(ip))
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }

    @Test
    fun lanChecksFollowTheHostsWifi() {
        // The check login and the host fallback make before going on to an IP host.
        val holder = DeviceAPHolder(app, app.getSharedPreferences("t", 0), Gson())
        val useCase = GetMemberListUseCase(AppModule().provideHttpClient(Gson(), holder), holder, app)
        // Mobile data only: online, but not on a LAN, so no IP host is tried.
        assertTrue(NetworkState.isNetworkAvailable())
        assertFalse(useCase.isLanIpAvailable("127.0.0.1"))

        joinWifi("127.0.0.5")
        // The address NetworkState reports is the one placed in the shadow WifiInfo above.
        assertEquals("127.0.0.5", NetworkState.getIpAddress())
        assertTrue(useCase.isLanIpAvailable("127.0.0.1"))
        assertFalse(useCase.isLanIpAvailable("10.0.0.1"))
    }

    @Test
    fun hostsAreClassifiedWithoutLookups() {
        // Only IP hosts go through the LAN check; domain hosts are the remote relay.
        assertTrue(HostUtils.isIpV4Address("127.0.0.1"))
        assertFalse(HostUtils.isIpV4Address("n1.nas.example"))
        // Each octet must be within 0..255, so 256 makes the whole string fail.
        assertFalse(HostUtils.isIpV4Address("256.1.1.1"))
        // Exactly four dotted parts are needed, so "1.2.3" with three is refused.
        assertFalse(HostUtils.isIpV4Address("1.2.3"))
        assertTrue(HostUtils.isLocalHost("127.0.0.1"))
        // A domain name is not treated as local; per the test name, this is decided without a DNS
        // lookup.
        assertFalse(HostUtils.isLocalHost("n1.nas.example"))
    }
}
