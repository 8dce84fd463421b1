/*
 * Bridges callers to a bound VpnTunnelService: register binds it, and the other calls forward
 * connect, disconnect, split-tunnel, kill-switch, status and stats requests to the service object
 * held in vpnService. VPN consent comes from prepareVpn, which suspends until
 * onVpnPermissionResult runs, either after the consent screen or at once when none is needed.
 * Service callbacks are relayed through a main-dispatcher scope, which cleanup cancels before
 * unbinding. connect, disconnect, setExcludedApps and setKillSwitch turn exceptions into a failed
 * TunnelResult with an error code instead of throwing.
 */
package com.dalvivel.app.tunnel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.dalvivel.app.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Binds to [VpnTunnelService] and delegates VPN operations.
 */
class TunnelApiHandler(
    private val activity: MainActivity,
    private val messenger: BinaryMessenger
) {
    companion object {
        private const val TAG = "TunnelApiHandler"
        /**
         * Passed to startActivityForResult, so the consent screen's result can be told apart from
         * other activity results.
         */
        const val VPN_REQUEST_CODE = 24601
    }

    private var vpnService: VpnTunnelService? = null
    /**
     * Set only by onServiceConnected; ensureServiceBound polls it.
     */
    private var serviceBound = false
    /**
     * Set as soon as a bind is asked for, before any connection arrives, so cleanup unbinds even
     * if the service never connected.
     */
    private var bindRequested = false
    /**
     * SupervisorJob keeps one failed launch from cancelling the other relayed callbacks.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Holds the resume for the pending prepareVpn call and clears itself on first use, so a
     * repeated result does nothing.
     */
    private var vpnPermissionCallback: ((Boolean) -> Unit)? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast requires the binder to be VpnTunnelService's LocalBinder, which holds for a
            // service in the same process.
            vpnService = (service as VpnTunnelService.LocalBinder).getService()
            serviceBound = true
            Log.i(TAG, "VpnTunnelService bound")

            // Callbacks are relayed through scope.launch, so they run on the main dispatcher
            // whatever thread the service calls from.
            vpnService?.statusCallback = { status ->
                scope.launch {
                    notifyStatusChanged(status)
                }
            }

            vpnService?.statsCallback = { bytesIn, bytesOut, packetsIn, packetsOut ->
                scope.launch {
                    notifyStatsUpdated(bytesIn, bytesOut, packetsIn, packetsOut)
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // After this, the null-safe forwarding calls do nothing and getStatus reports
            // "disconnected"; connect binds again.
            vpnService = null
            serviceBound = false
            Log.w(TAG, "VpnTunnelService disconnected")
        }
    }

    fun register() {
        bindService()
    }

    /**
     * The scope is cancelled first so late service callbacks stop dispatching, and the service
     * drops them. unbindService is called only after a bind was asked for, because unbinding an
     * unregistered connection throws.
     */
    fun cleanup() {
        scope.cancel()
        vpnService?.statusCallback = null
        vpnService?.statsCallback = null
        if (bindRequested) {
            activity.unbindService(serviceConnection)
            bindRequested = false
            serviceBound = false
        }
    }

    private fun bindService() {
        val intent = Intent(activity, VpnTunnelService::class.java)
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        bindRequested = true
    }

    private suspend fun ensureServiceBound() {
        if (!serviceBound) {
            bindService()
            // Poll until the service connection reports the binding
            withTimeout(5000) {
                while (!serviceBound) {
                    delay(50)
                }
            }
        }
    }

    /**
     * The callback is stored before VpnService.prepare, so the already-prepared path below finds
     * it and resumes at once.
     */
    suspend fun prepareVpn(): TunnelResult = suspendCoroutine { cont ->
        vpnPermissionCallback = { approved ->
            vpnPermissionCallback = null
            cont.resume(TunnelResult(
                errorCode = if (!approved) "VPN_PERMISSION_DENIED" else null,
                errorMessage = if (!approved) "User denied VPN permission" else null,
                success = approved
            ))
        }

        // prepare returns null when consent is already held, otherwise an intent for the system
        // consent screen.
        val intent = VpnService.prepare(activity)
        if (intent != null) {
            activity.startActivityForResult(intent, VPN_REQUEST_CODE)
        } else {
            // Already prepared, grant immediately
            onVpnPermissionResult(true)
        }
    }

    fun onVpnPermissionResult(granted: Boolean) {
        vpnPermissionCallback?.invoke(granted)
    }

    suspend fun connect(config: TunnelConfig): TunnelResult {
        return try {
            ensureServiceBound()
            // If the service is still null after the wait, the resulting exception is caught below
            // as CONNECT_FAILED.
            val success = vpnService!!.connect(config)
            TunnelResult(success = success)
        } catch (e: Exception) {
            Log.e(TAG, "Connect failed", e)
            TunnelResult(
                errorCode = "CONNECT_FAILED",
                errorMessage = e.message ?: "Unknown error",
                success = false
            )
        }
    }

    suspend fun disconnect(): TunnelResult {
        return try {
            // While unbound this does nothing and still reports success.
            vpnService?.disconnect()
            TunnelResult(success = true)
        } catch (e: Exception) {
            Log.e(TAG, "Disconnect failed", e)
            TunnelResult(
                errorCode = "DISCONNECT_FAILED",
                errorMessage = e.message ?: "Unknown error",
                success = false
            )
        }
    }

    fun getStatus(): String {
        // Returns the name of the service's status value, or "disconnected" while no service is
        // bound.
        return vpnService?.getStatus()?.name ?: "disconnected"
    }

    suspend fun getInstalledApps(): List<AppInfo> {
        val pm: PackageManager = activity.packageManager
        val packages = pm.getInstalledApplications(0)

        // Result is sorted by label ignoring case, so "alpha" comes before "Beta".
        return packages
            .mapNotNull { appInfo ->
                try {
                    val label = pm.getApplicationLabel(appInfo).toString()
                    // Keeps apps that have a launcher entry or are not system apps; a system app
                    // with no launch intent is dropped.
                    if (pm.getLaunchIntentForPackage(appInfo.packageName) != null ||
                        (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0
                    ) {
                        AppInfo(
                            packageName = appInfo.packageName,
                            label = label
                        )
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    // A package whose label or launch intent lookup throws is skipped rather than
                    // failing the whole list.
                    null
                }
            }
            .sortedBy { it.label.lowercase() }
    }

    suspend fun setExcludedApps(packageNames: List<String>): TunnelResult {
        return try {
            vpnService?.setExcludedApps(packageNames)
            TunnelResult(success = true)
        } catch (e: Exception) {
            TunnelResult(
                errorCode = "SPLIT_TUNNEL_ERROR",
                errorMessage = e.message ?: "Unknown error",
                success = false
            )
        }
    }

    fun getStats(): Map<String, Long>? {
        // Null while no service is bound.
        return vpnService?.getStats()
    }

    suspend fun setKillSwitch(enabled: Boolean): TunnelResult {
        return try {
            vpnService?.setKillSwitch(enabled)
            TunnelResult(success = true)
        } catch (e: Exception) {
            TunnelResult(
                errorCode = "KILL_SWITCH_ERROR",
                errorMessage = e.message ?: "Unknown error",
                success = false
            )
        }
    }

    fun isKillSwitchEnabled(): Boolean {
        return vpnService?.isKillSwitchEnabled() ?: false
    }

    fun getPlatformVersion(): String {
        return "Android ${Build.VERSION.RELEASE}"
    }

    /**
     * Only logs; nothing else receives the status here.
     */
    private fun notifyStatusChanged(status: VpnTunnelService.TunnelStatus) {
        Log.d(TAG, "Status changed: $status")
    }

    private fun notifyStatsUpdated(bytesIn: Long, bytesOut: Long, packetsIn: Long, packetsOut: Long) {
        Log.d(TAG, "Stats: in=$bytesIn out=$bytesOut")
    }
}
