/*
 * Builds an Android VPN interface from a TunnelConfig, hands its file descriptor to a WireGuard or
 * AmneziaWG engine, and reports status and traffic to callbacks set by a bound client. connect
 * first tears down any previous engine and interface, then moves the status from connecting to
 * connected, or to error if setup fails. While an engine runs, a coroutine polls its counters once
 * a second. Excluded apps are applied only on the next connect, and the kill-switch flag decides
 * whether disconnect leaves the interface open.
 */
package com.dalvivel.app.tunnel

import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import com.dalvivel.app.tunnel.engines.AmneziaEngine
import com.dalvivel.app.tunnel.engines.WireGuardEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Sets up the VPN interface and runs the configured engine on it. */
class VpnTunnelService : VpnService() {
    companion object {
        private const val TAG = "VpnTunnelService"
    }

    // Lower case: the Flutter side reads these names.
    enum class TunnelStatus { disconnected, connecting, connected, error }

    inner class LocalBinder : Binder() {
        fun getService(): VpnTunnelService = this@VpnTunnelService
    }

    private val binder = LocalBinder()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; onDestroy cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var statsJob: Job? = null
    private var tunInterface: ParcelFileDescriptor? = null
    /**
     * Volatile because the stats coroutine reads this on an IO thread while connect and disconnect
     * replace it.
     */
    @Volatile private var engine: TunnelEngine? = null
    private var excludedApps: List<String> = emptyList()
    private var killSwitch = false
    private var status = TunnelStatus.disconnected

    var statusCallback: ((TunnelStatus) -> Unit)? = null
    var statsCallback: ((Long, Long, Long, Long) -> Unit)? = null

    // TunnelApiHandler binds with an explicit intent; the system's own bind goes to super.
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    override fun onDestroy() {
        stopEngine()
        closeInterface()
        scope.cancel()
        super.onDestroy()
    }

    /** Replaces any running tunnel. A failure, an Error too, closes what was opened and is thrown on as an Exception. */
    suspend fun connect(config: TunnelConfig): Boolean {
        // The engine is stopped before the interface it reads from is closed.
        stopEngine()
        closeInterface()
        setStatus(TunnelStatus.connecting)
        try {
            val builder = Builder()
            // splitCidr throws IllegalArgumentException for a malformed address or route; the
            // catch below turns that into error status.
            val (address, prefix) = splitCidr(config.address)
            builder.addAddress(address, prefix)
            for (ip in config.allowedIps) {
                val (route, routePrefix) = splitCidr(ip)
                builder.addRoute(route, routePrefix)
            }
            for (packageName in excludedApps) {
                builder.addDisallowedApplication(packageName)
            }
            // VpnService.Builder.establish returns null when the app has not been prepared for VPN
            // use.
            val tun = builder.establish() ?: throw IllegalStateException("VPN permission not granted")
            tunInterface = tun
            engine = startEngine(config, tun.fd)
        } catch (t: Throwable) {
            Log.e(TAG, "Connect failed", t)
            stopEngine()
            closeInterface()
            setStatus(TunnelStatus.error)
            // Exceptions are rethrown as they are; any other Throwable is wrapped, with toString
            // as the message when it has none.
            throw t as? Exception ?: IllegalStateException(t.message ?: t.toString(), t)
        }
        setStatus(TunnelStatus.connected)
        // The loop ends itself once engine is null, and stopEngine also cancels it.
        statsJob = scope.launch {
            while (true) {
                delay(1000)
                val running = engine ?: break
                statsCallback?.invoke(running.bytesIn, running.bytesOut, running.packetsIn, running.packetsOut)
            }
        }
        return true
    }

    private suspend fun startEngine(config: TunnelConfig, tunFd: Int): TunnelEngine = with(config) {
        when (protocol) {
            "wireguard" -> WireGuardEngine().also {
                it.start(tunFd, privateKey, publicKey, presharedKey, endpoint, keepAlive, allowedIps)
            }
            "amneziawg" -> AmneziaEngine().also {
                it.start(
                    tunFd, privateKey, publicKey, presharedKey, endpoint, keepAlive, allowedIps,
                    junkPacketCount, junkPacketMinSize, junkPacketMaxSize,
                    initPacketJunkSize, responsePacketJunkSize,
                    initPacketMagicHeader, responsePacketMagicHeader
                )
            }
            else -> throw IllegalArgumentException("Unknown protocol: $protocol")
        }
    }

    private fun splitCidr(cidr: String): Pair<String, Int> {
        val parts = cidr.trim().split("/")
        val prefix = parts.getOrNull(1)?.toIntOrNull()
        require(parts.size == 2 && prefix != null) { "Bad address: $cidr" }
        return parts[0] to prefix
    }

    /** With the kill switch on, the interface stays open so apps' traffic cannot leave outside the tunnel. */
    fun disconnect() {
        stopEngine()
        // The status becomes disconnected even when the interface is kept open.
        if (!killSwitch) closeInterface()
        setStatus(TunnelStatus.disconnected)
    }

    fun getStatus(): TunnelStatus = status

    fun setExcludedApps(packageNames: List<String>) {
        // A copy is taken, so later changes to the caller's list have no effect; the list is read
        // only by the next connect.
        excludedApps = packageNames.toList()
    }

    fun getStats(): Map<String, Long> {
        val running = engine ?: return emptyMap()
        return mapOf(
            "bytesIn" to running.bytesIn,
            "bytesOut" to running.bytesOut,
            "packetsIn" to running.packetsIn,
            "packetsOut" to running.packetsOut
        )
    }

    fun setKillSwitch(enabled: Boolean) {
        killSwitch = enabled
        // Turning the switch off while no engine runs closes an interface that an earlier
        // disconnect left open; with an engine running, the interface stays.
        if (!enabled && engine == null) closeInterface()
    }

    fun isKillSwitchEnabled(): Boolean = killSwitch

    private fun stopEngine() {
        statsJob?.cancel()
        statsJob = null
        // engine is set to null only after stop returns, so the stats loop may still read the
        // stopping engine's counters once.
        engine?.stop()
        engine = null
    }

    private fun closeInterface() {
        tunInterface?.close()
        tunInterface = null
    }

    private fun setStatus(newStatus: TunnelStatus) {
        status = newStatus
        statusCallback?.invoke(newStatus)
    }
}
