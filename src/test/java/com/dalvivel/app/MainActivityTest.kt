/*
 * Robolectric tests of MainActivity with a VpnTunnelService bound through the shadow application.
 * launchWithService creates the service and registers its binder for the bind intent. It then
 * starts the activity and runs the main looper so the handler's bind completes. The tests reach
 * the service through the activity's tunnelApiHandler and cover binding and unbinding, the VPN
 * consent flow, the installed-apps list and the platform version string.
 */
package com.dalvivel.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.dalvivel.app.tunnel.TunnelResult
import com.dalvivel.app.tunnel.VpnTunnelService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService

/** Android's part: the service is created and answers the activity's bind, then MainActivity starts. */
fun launchWithService(): Pair<ActivityController<MainActivity>, VpnTunnelService> {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.setupService(VpnTunnelService::class.java)
    val intent = Intent(app, VpnTunnelService::class.java)
    // This plain intent carries no VpnService action, so onBind returns the LocalBinder, which
    // becomes the binder the handler receives.
    shadowOf(app).setComponentNameAndServiceForBindService(intent.component, service.onBind(intent))
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    shadowOf(Looper.getMainLooper()).idle()
    return controller to service
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startBindsTheServiceAndDestroyUnbindsIt() {
        val (controller, service) = launchWithService()
        // Set on the service and read back through the handler, which shows the activity is bound
        // to this very instance.
        service.setKillSwitch(true)
        assertTrue(controller.get().tunnelApiHandler.isKillSwitchEnabled())
        controller.destroy()
        // Destroy runs cleanup, which must unbind exactly the one connection.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun vpnPermissionGrantedDeniedOrGivenBefore() {
        val activity = launchWithService().first.get()
        fun ask(answer: Int?): TunnelResult {
            var result: TunnelResult? = null
            // prepareVpn suspends until the consent answer arrives, so it runs in a coroutine on
            // the main looper, and result is read only after idling.
            MainScope().launch { result = activity.tunnelApiHandler.prepareVpn() }
            shadowOf(Looper.getMainLooper()).idle()
            if (answer != null) {
                // The consent screen is expected under request code 24601; receiveResult feeds the
                // answer back through onActivityResult.
                val consent = shadowOf(activity).nextStartedActivityForResult
                assertEquals(24601, consent.requestCode)
                shadowOf(activity).receiveResult(consent.intent, answer, null)
                shadowOf(Looper.getMainLooper()).idle()
            }
            return result!!
        }
        assertTrue(ask(Activity.RESULT_OK).success)
        val denied = ask(Activity.RESULT_CANCELED)
        assertFalse(denied.success)
        assertEquals("VPN_PERMISSION_DENIED", denied.errorCode)
        // A null prepare result means permission was given before, so prepareVpn succeeds without
        // starting any activity.
        ShadowVpnService.setPrepareResult(null)
        assertTrue(ask(null).success)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun installedAppsLeaveOutHiddenSystemAppsAndSortByLabelIgnoringCase() {
        val packageManager = shadowOf(app.packageManager)
        fun install(packageName: String, label: String, system: Boolean, launcher: Boolean) {
            packageManager.installPackage(PackageInfo().also {
                it.packageName = packageName
                it.applicationInfo = ApplicationInfo().apply {
                    this.packageName = packageName
                    nonLocalizedLabel = label
                    if (system) flags = ApplicationInfo.FLAG_SYSTEM
                }
            })
            if (launcher) {
                val main = ComponentName(packageName, "$packageName.Main")
                packageManager.addActivityIfNotPresent(main)
                packageManager.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                })
            }
        }
        // The hidden system app has no launcher entry and is expected to be left out; the system
        // app with one stays, and the user app stays either way.
        install("org.example.hidden", "Hidden", system = true, launcher = false)
        install("org.example.browser", "Beta", system = true, launcher = true)
        install("org.example.alpha", "alpha", system = false, launcher = false)

        val apps = runBlocking { launchWithService().first.get().tunnelApiHandler.getInstalledApps() }
        // Sorting ignores case, so alpha comes before Beta; the app's own entry, whose label here
        // is its package name, sorts last.
        assertEquals(listOf("alpha", "Beta", "com.dalvivel.app"), apps.map { it.label })
    }

    @Test
    fun platformVersion() {
        assertEquals("Android 15", launchWithService().first.get().tunnelApiHandler.getPlatformVersion())
    }
}
