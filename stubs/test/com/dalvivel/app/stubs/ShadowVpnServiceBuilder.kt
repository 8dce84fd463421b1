// Stand-in for the phone's VPN device: a Robolectric shadow of VpnService.Builder, registered for all
// tests in robolectric.properties. Under Robolectric the real builder can't take String addresses or
// disallowed apps and establish() answers null. This keeps the builder's config, and establish()
// hands out one end of a ParcelFileDescriptor pipe as the interface, keeping the other end for
// tests to write the apps' packets into.
package com.dalvivel.app.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    companion object {
        /** The builder whose establish() succeeded last. */
        var established: ShadowVpnServiceBuilder? = null
    }

    @RealObject
    lateinit var builder: VpnService.Builder
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()
    lateinit var tun: ParcelFileDescriptor
    lateinit var appSide: ParcelFileDescriptor

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return builder
    }

    /** As on a device, a package that is not installed throws NameNotFoundException. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowedApps += packageName
        return builder
    }

    /** Null while the VPN permission is missing, as on a device. */
    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val (read, write) = ParcelFileDescriptor.createPipe()
        tun = read
        appSide = write
        established = this
        return read
    }
}
