package com.dalvivel.app.tunnel

/**
 * What [VpnTunnelService.connect] needs: [protocol] is "wireguard" or "amneziawg", [address] the
 * interface address in CIDR form. The junk-packet settings are used for AmneziaWG only.
 */
data class TunnelConfig(
    val protocol: String,
    val address: String,
    val privateKey: String,
    val publicKey: String,
    val presharedKey: String?,
    val endpoint: String,
    val keepAlive: Int,
    val allowedIps: List<String>,
    val junkPacketCount: Int = 0,
    val junkPacketMinSize: Int = 0,
    val junkPacketMaxSize: Int = 0,
    val initPacketJunkSize: Int = 0,
    val responsePacketJunkSize: Int = 0,
    val initPacketMagicHeader: Int = 0,
    val responsePacketMagicHeader: Int = 0
)

data class TunnelResult(
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val success: Boolean
)

data class AppInfo(val packageName: String, val label: String)
