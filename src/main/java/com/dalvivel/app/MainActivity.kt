/*
 * Hosts the Flutter screen and wires it to the tunnel. configureFlutterEngine creates a
 * TunnelApiHandler on the engine's messenger and registers it, and the two lifecycle callbacks
 * forward to that handler, so the engine must be configured before either callback runs.
 */
package com.dalvivel.app

import android.content.Intent
import com.dalvivel.app.tunnel.TunnelApiHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** The start: the Flutter screen reaches the tunnel through [tunnelApiHandler]. */
class MainActivity : FlutterActivity() {
    lateinit var tunnelApiHandler: TunnelApiHandler

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        tunnelApiHandler = TunnelApiHandler(this, flutterEngine.dartExecutor.binaryMessenger)
        tunnelApiHandler.register()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are left to super; only the VPN consent answer reaches the handler,
        // as granted or not.
        if (requestCode == TunnelApiHandler.VPN_REQUEST_CODE) {
            tunnelApiHandler.onVpnPermissionResult(resultCode == RESULT_OK)
        }
    }

    override fun onDestroy() {
        tunnelApiHandler.cleanup()
        super.onDestroy()
    }
}
