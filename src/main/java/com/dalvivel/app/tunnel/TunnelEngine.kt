package com.dalvivel.app.tunnel

/** A running tunnel engine's traffic counters. */
interface TunnelEngine {
    val bytesIn: Long
    val bytesOut: Long
    val packetsIn: Long
    val packetsOut: Long
}
