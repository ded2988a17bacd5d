// Stands in for the NAS device's LAN announcement: every second a NasBroadCastInfo JSON datagram
// to port 8888 on loopback and on the 224.0.0.100 group, where BroadCastScanner listens.
package stub.nas

import com.telvevel.protocol.model.NasBroadCastInfo
import com.telvevel.protocol.model.StorageInfoRemote
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

internal class NasAnnouncer(private val nas: NasStandIn) {
    @Volatile
    private var running: Thread? = null

    fun start() {
        running = thread(isDaemon = true, name = "nas-announcer") {
            DatagramSocket().use { socket ->
                while (running == Thread.currentThread()) {
                    val info = NasBroadCastInfo(
                        identify = nas.state.identify,
                        nasId = nas.state.nasId,
                        name = nas.state.name,
                        model = "stand-in",
                        platform = "linux",
                        httpPort = nas.port,
                        ip = nas.ip,
                        storage = listOf(StorageInfoRemote(nas.root.name, nas.root.totalSpace, nas.root.usableSpace)),
                    )
                    val bytes = nas.gson.toJson(info).toByteArray()
                    for (to in listOf("127.0.0.1", "224.0.0.100")) {
                        // without a multicast route the group is unreachable; loopback still hears it
                        runCatching { socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(to), 8888)) }
                    }
                    try {
                        Thread.sleep(1000)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
            }
        }
    }

    fun stop() {
        running?.let { running = null; it.interrupt() }
    }
}
