/*
 * Runs an AmneziaWG tunnel through a native library. start turns the settings into WireGuard-style
 * text with extra Jc, Jmin, Jmax, S1, S2, H1 and H2 interface keys, and passes it with a TUN file
 * descriptor to awgTurnOn. The returned handle is the shared state: stop releases it and resets it
 * to -1, and the byte counters are refreshed from awgGetConfig while it is nonnegative.
 */
package com.dalvivel.app.tunnel.engines

import android.util.Log
import com.dalvivel.app.tunnel.TunnelEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AmneziaEngine : TunnelEngine {

    /**
     * -1 means no tunnel; stop and updateStats make native calls only while this is nonnegative.
     */
    private var tunnelHandle: Int = -1
    private var _bytesIn: Long = 0
    private var _bytesOut: Long = 0
    private var _packetsIn: Long = 0
    private var _packetsOut: Long = 0

    /**
     * Each read makes a native fetch and parse, so reading bytesIn and then bytesOut costs two
     * native calls; with no tunnel, the last parsed value is returned.
     */
    override val bytesIn: Long get() { updateStats(); return _bytesIn }
    override val bytesOut: Long get() { updateStats(); return _bytesOut }
    override val packetsIn: Long get() = _packetsIn
    override val packetsOut: Long get() = _packetsOut

    companion object {
        private const val TAG = "AmneziaEngine"
        /**
         * Runs once, on first use of the class; a missing library is only logged, so later calls
         * to the external functions throw UnsatisfiedLinkError.
         */
        init {
            try { System.loadLibrary("amnezia-wg") }
            catch (e: UnsatisfiedLinkError) {
                Log.w(TAG, "amnezia-wg library not available, using stub", e)
            }
        }
    }

    external fun awgTurnOn(interfaceName: String, tunFd: Int, settings: String): Int
    private external fun awgTurnOff(handle: Int)
    private external fun awgGetConfig(handle: Int): String
    private external fun awgVersion(): String

    fun buildAmneziaConfig(
        privateKey: String,
        publicKey: String,
        presharedKey: String?,
        endpoint: String,
        keepAlive: Int,
        allowedIps: List<String>,
        junkPacketCount: Int, junkPacketMinSize: Int, junkPacketMaxSize: Int,
        initPacketJunkSize: Int, responsePacketJunkSize: Int,
        initPacketMagicHeader: Int, responsePacketMagicHeader: Int
    ): String {
        val sb = StringBuilder()
        sb.append("[Interface]\n")
        sb.append("PrivateKey = $privateKey\n")
        sb.append("Jc = $junkPacketCount\n")
        sb.append("Jmin = $junkPacketMinSize\n")
        sb.append("Jmax = $junkPacketMaxSize\n")
        sb.append("S1 = $initPacketJunkSize\n")
        sb.append("S2 = $responsePacketJunkSize\n")
        sb.append("H1 = $initPacketMagicHeader\n")
        sb.append("H2 = $responsePacketMagicHeader\n")
        sb.append("\n[Peer]\n")
        sb.append("PublicKey = $publicKey\n")
        // A null, empty or whitespace-only key leaves the line out.
        if (!presharedKey.isNullOrBlank()) {
            sb.append("PresharedKey = $presharedKey\n")
        }
        sb.append("Endpoint = $endpoint\n")
        sb.append("AllowedIPs = ${allowedIps.joinToString(", ")}\n")
        // Zero or negative keepAlive leaves the line out.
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
        allowedIps: List<String>,
        junkPacketCount: Int, junkPacketMinSize: Int, junkPacketMaxSize: Int,
        initPacketJunkSize: Int, responsePacketJunkSize: Int,
        initPacketMagicHeader: Int, responsePacketMagicHeader: Int
    ) = withContext(Dispatchers.IO) {
        // The native call runs on the IO dispatcher so it does not hold the caller's thread.
        // A negative handle means the tunnel did not come up.
        tunnelHandle = awgTurnOn("amnezia0", tunFd, buildAmneziaConfig(
            privateKey, publicKey, presharedKey, endpoint, keepAlive, allowedIps,
            junkPacketCount, junkPacketMinSize, junkPacketMaxSize,
            initPacketJunkSize, responsePacketJunkSize,
            initPacketMagicHeader, responsePacketMagicHeader
        ))
        // On failure this throws IllegalStateException out of start, and the negative handle stays
        // stored, so stop makes no native call.
        check(tunnelHandle >= 0) { "awgTurnOn failed: $tunnelHandle" }
    }

    override fun stop() {
        if (tunnelHandle >= 0) {
            try {
                awgTurnOff(tunnelHandle)
                Log.i(TAG, "AmneziaWG tunnel stopped")
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping AmneziaWG", e)
            }
            // Reset even if awgTurnOff threw, so a second stop does nothing.
            tunnelHandle = -1
        }
    }

    fun updateStats() {
        if (tunnelHandle >= 0) {
            // Any failure is swallowed and the counters keep their previous values.
            try { parseStats(awgGetConfig(tunnelHandle)) } catch (e: Exception) {}
        }
    }

    /**
     * "rx_bytes=1500" sets _bytesIn to 1500, and "tx_bytes=abc" sets _bytesOut to 0; the last
     * matching line wins, and a key that is absent leaves its counter unchanged.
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
