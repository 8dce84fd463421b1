/*
 * Robolectric tests that drive VpnTunnelService through the handler with the WireGuard and
 * AmneziaWG engines and a UDP peer on loopback. ShadowVpnServiceBuilder plays the VPN device: a
 * test writes to its pipe's app side as an app would send packets into the interface. The peer
 * thread echoes every datagram and records its size. VPN permission is preset as given, and
 * closePeer disconnects and closes the socket after each test.
 */
package com.dalvivel.app.tunnel

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.dalvivel.app.launchWithService
import com.dalvivel.app.stubs.ShadowVpnServiceBuilder
import com.dalvivel.app.tunnel.engines.AmneziaEngine
import com.dalvivel.app.tunnel.engines.WireGuardEngine
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class VpnTunnelServiceTest {
    /** The tunnel's peer on this machine: it echoes each datagram and notes its size. */
    private val peer = DatagramSocket(0, InetAddress.getLoopbackAddress())
    private val peerGot = LinkedBlockingQueue<Int>()
    /**
     * Port 0 picks a free port, which config() puts into the endpoint. Closing the socket in
     * closePeer makes receive throw, which ends the loop so join can return.
     */
    private val echo = thread(isDaemon = true) {
        val packet = DatagramPacket(ByteArray(65536), 65536)
        try {
            while (true) {
                // receive shrinks length to the last datagram's size, so length is reset to the
                // full buffer each time; the same packet, at that length, is echoed back.
                packet.length = 65536
                peer.receive(packet)
                peerGot += packet.length
                peer.send(packet)
            }
        } catch (closed: IOException) {
        }
    }
    /**
     * Permission is preset as granted before the activity starts, so connect needs no consent step
     * unless a test resets it.
     */
    private val handler = run {
        ShadowVpnService.setPrepareResult(null)
        launchWithService().first.get().tunnelApiHandler
    }
    private val device get() = ShadowVpnServiceBuilder.established!!

    private fun config(protocol: String = "wireguard") = TunnelConfig(
        protocol, "10.8.0.2/32", "private-key", "public-key", null,
        "127.0.0.1:${peer.localPort}", 25, listOf("0.0.0.0/0"),
        junkPacketCount = 3, junkPacketMinSize = 40, junkPacketMaxSize = 70
    )

    private fun connect(config: TunnelConfig = config()) = runBlocking { handler.connect(config) }

    private fun handlerLogs(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowLog.getLogsForTag("TunnelApiHandler").map { it.msg }
    }

    /** Polls for up to five seconds, for what comes back over loopback or from the stats timer. */
    private fun eventually(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(check())
    }

    @After
    fun closePeer() {
        runBlocking { handler.disconnect() }
        peer.close()
        echo.join(1000)
    }

    @Test
    fun wireGuardCarriesTheAppsPacketsAndCountsBothWays() {
        assertTrue(connect().success)
        FileOutputStream(device.appSide.fileDescriptor).write(ByteArray(100))
        // bytesOut must be counted as soon as the write returns. bytesIn and the logged stats
        // depend on the echo and on the once-a-second stats loop, hence eventually.
        assertEquals(100L, handler.getStats()!!["bytesOut"])
        assertEquals(100, peerGot.poll(5, TimeUnit.SECONDS))
        eventually { handler.getStats()!!["bytesIn"] == 100L }
        eventually { "Stats: in=100 out=100" in handlerLogs() }
    }

    @Test
    fun amneziaWgSendsTheJunkPacketsFirst() {
        assertTrue(connect(config("amneziawg")).success)
        // The first three datagrams at the peer must be the junk packets, each sized within 40..70
        // bytes; null means none came within five seconds.
        val junk = List(3) { peerGot.poll(5, TimeUnit.SECONDS) }
        assertTrue(junk.toString(), junk.all { it != null && it in 40..70 })
    }

    @Test
    fun disconnectStopsTheEngineAndClosesTheInterface() {
        connect()
        assertTrue(runBlocking { handler.disconnect() }.success)
        assertEquals(emptyMap<String, Long>(), handler.getStats())
        assertFalse(device.tun.fileDescriptor.valid())
    }

    @Test
    fun statusIsReadAndReported() {
        assertEquals("disconnected", handler.getStatus())
        connect()
        assertEquals("connected", handler.getStatus())
        runBlocking { handler.disconnect() }
        // Only the status lines are kept, and they must be connecting, connected and disconnected,
        // in that order.
        val changes = handlerLogs().filter { it.startsWith("Status changed") }
        assertEquals(listOf("connecting", "connected", "disconnected").map { "Status changed: $it" }, changes)
    }

    @Test
    fun excludedAppsBypassTheInterfaceAndMustBeInstalled() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "org.example.bank" })
        runBlocking { handler.setExcludedApps(listOf("org.example.bank")) }
        assertTrue(connect().success)
        assertEquals(listOf("org.example.bank"), device.disallowedApps)
        assertEquals(listOf("10.8.0.2/32", "0.0.0.0/0"), device.addresses + device.routes)

        runBlocking { handler.setExcludedApps(listOf("org.example.missing")) }
        // An excluded package that is not installed makes the builder throw, which connect answers
        // as CONNECT_FAILED.
        assertEquals("CONNECT_FAILED", connect().errorCode)
    }

    @Test
    fun killSwitchKeepsTheInterfaceOpenUntilTurnedOff() {
        runBlocking { handler.setKillSwitch(true) }
        assertTrue(handler.isKillSwitchEnabled())
        connect()
        runBlocking { handler.disconnect() }
        assertTrue(device.tun.fileDescriptor.valid())
        runBlocking { handler.setKillSwitch(false) }
        assertFalse(handler.isKillSwitchEnabled())
        assertFalse(device.tun.fileDescriptor.valid())
    }

    @Test
    fun connectFailuresAnswerConnectFailedAndCloseTheInterface() {
        // A non-null prepare result means no permission, so establish answers null and connect
        // fails with status error.
        ShadowVpnService.setPrepareResult(Intent())
        assertEquals("CONNECT_FAILED", connect().errorCode)
        assertEquals("error", handler.getStatus())

        ShadowVpnService.setPrepareResult(null)
        val unknown = connect(config("openvpn"))
        assertEquals("CONNECT_FAILED", unknown.errorCode)
        assertEquals("Unknown protocol: openvpn", unknown.errorMessage)
        for (protocol in listOf("wireguard", "amneziawg")) {
            assertEquals("CONNECT_FAILED", connect(config(protocol).copy(endpoint = "no-port")).errorCode)
        }
        // device is the builder that last established an interface, so this checks that the failed
        // connects closed it.
        assertFalse(device.tun.fileDescriptor.valid())
    }

    @Test
    fun configTextLeavesOutBlankPresharedKeyAndNonPositiveKeepalive() {
        val lines = listOf("PresharedKey = psk\n", "PersistentKeepalive = 25\n")
        val wireGuard = WireGuardEngine()
        val amnezia = AmneziaEngine()
        for (text in listOf(
            wireGuard.buildConfigString("k", "p", "psk", "e:1", 25, listOf()),
            amnezia.buildAmneziaConfig("k", "p", "psk", "e:1", 25, listOf(), 1, 2, 3, 4, 5, 6, 7)
        )) assertTrue(text, lines.all { it in text })
        // A blank preshared key, a null one, and a keepalive of zero or below each leave their
        // line out of both engines' config text.
        for (text in listOf(
            wireGuard.buildConfigString("k", "p", " ", "e:1", 0, listOf()),
            amnezia.buildAmneziaConfig("k", "p", null, "e:1", -1, listOf(), 1, 2, 3, 4, 5, 6, 7)
        )) assertFalse(text, "PresharedKey" in text || "PersistentKeepalive" in text)
    }
}
