package com.dalvivel.app.tunnel

/** A running tunnel engine: its traffic counters, and stop. */
interface TunnelEngine {
    val bytesIn: Long
    val bytesOut: Long
    val packetsIn: Long
    val packetsOut: Long

    fun stop()
}
