/*
 * Runs a WireGuard tunnel through the native wg-go library. start turns six connection settings
 * into a text config and hands it, with a TUN file descriptor, to wgTurnOn. The handle that comes
 * back is kept as state: stop releases it and resets it to -1, and bytesIn and bytesOut re-read
 * wgGetConfig on each access while it is set.
 */
package com.dalvivel.app.tunnel.engines

import android.util.Log
import com.dalvivel.app.tunnel.TunnelEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WireGuardEngine : TunnelEngine {

    /**
     * -1 marks no running tunnel; every native call after start checks for a handle of 0 or more.
     */
    private var tunnelHandle: Int = -1
    private var _bytesIn: Long = 0
    private var _bytesOut: Long = 0
    private var _packetsIn: Long = 0
    private var _packetsOut: Long = 0

    /**
     * The native config is fetched and parsed on every read; with no tunnel, the stored value is
     * returned.
     */
    override val bytesIn: Long get() { updateStats(); return _bytesIn }
    override val bytesOut: Long get() { updateStats(); return _bytesOut }
    override val packetsIn: Long get() = _packetsIn
    override val packetsOut: Long get() = _packetsOut

    companion object {
        private const val TAG = "WireGuardEngine"
        init {
            // A missing library is only logged, so the class loads but its external calls throw
            // UnsatisfiedLinkError.
            try { System.loadLibrary("wg-go") }
            catch (e: UnsatisfiedLinkError) {
                Log.w(TAG, "wg-go library not available, using stub", e)
            }
        }
    }

    // JNI declarations
    external fun wgTurnOn(interfaceName: String, tunFd: Int, settings: String): Int
    private external fun wgTurnOff(handle: Int)
    private external fun wgGetConfig(handle: Int): String
    private external fun wgVersion(): String

    /**
     * With keepAlive 25 and a null presharedKey, the peer section holds PublicKey, Endpoint,
     * AllowedIPs and "PersistentKeepalive = 25".
     */
    fun buildConfigString(
        privateKey: String,
        publicKey: String,
        presharedKey: String?,
        endpoint: String,
        keepAlive: Int,
        allowedIps: List<String>
    ): String {
        val sb = StringBuilder()
        sb.append("[Interface]\n")
        sb.append("PrivateKey = $privateKey\n")
        sb.append("\n[Peer]\n")
        sb.append("PublicKey = $publicKey\n")
        if (!presharedKey.isNullOrBlank()) {
            sb.append("PresharedKey = $presharedKey\n")
        }
        sb.append("Endpoint = $endpoint\n")
        sb.append("AllowedIPs = ${allowedIps.joinToString(", ")}\n")
        if (keepAlive > 0) {
            sb.append("PersistentKeepalive = $keepAlive\n")
        }
        return sb.toString()
    }

    suspend fun start(
        tunFd: Int,
        privateKey: String,
        publicKey: String,
        presharedKey: String?,
        endpoint: String,
        keepAlive: Int,
        allowedIps: List<String>
    ) = withContext(Dispatchers.IO) {
        val config = buildConfigString(privateKey, publicKey, presharedKey, endpoint, keepAlive, allowedIps)
        // The interface name is fixed to "wg0". A negative handle means the tunnel did not come up.
        tunnelHandle = wgTurnOn("wg0", tunFd, config)
        // Throws IllegalStateException on failure, and the negative handle stays stored, so a
        // later stop skips the native call.
        check(tunnelHandle >= 0) { "wgTurnOn failed: $tunnelHandle" }
    }

    override fun stop() {
        if (tunnelHandle >= 0) {
            try {
                wgTurnOff(tunnelHandle)
                Log.i(TAG, "WireGuard tunnel stopped")
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping WireGuard", e)
            }
            // Reset even when wgTurnOff threw, so repeated stops are no-ops.
            tunnelHandle = -1
        }
    }

    fun updateStats() {
        if (tunnelHandle >= 0) {
            try {
                // Errors are swallowed, and the counters keep their last values.
                parseStats(wgGetConfig(tunnelHandle))
            } catch (e: Exception) {}
        }
    }

    /**
     * A value that is not a number sets the counter to 0, a key that is absent leaves it
     * unchanged, and repeated keys keep the last one.
     */
    private fun parseStats(config: String) {
        for (line in config.lines()) {
            val trimmed = line.trim()
            when {
                trimmed.startsWith("rx_bytes=") -> _bytesIn = trimmed.substringAfter("=").toLongOrNull() ?: 0
                trimmed.startsWith("tx_bytes=") -> _bytesOut = trimmed.substringAfter("=").toLongOrNull() ?: 0
            }
        }
    }
}
