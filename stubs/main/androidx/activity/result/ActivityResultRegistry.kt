// Stand-in for androidx.activity.result.ActivityResultRegistry and its callback type. The served
// androidx registry keeps these members private, under other names, so it cannot serve here: this
// holds just the members that d.DispatchTask uses.
package androidx.activity.result

import android.app.Instrumentation.ActivityResult
import android.content.Intent

fun interface ActivityResultCallback {
    fun onActivityResult(result: ActivityResult)
}

class CallbackInfo(val callback: ActivityResultCallback?)

open class ActivityResultRegistry {
    val requestCodeToKey = mutableMapOf<Int, String>()
    val keyToInfo = mutableMapOf<String, CallbackInfo>()
    val launchedKeys = mutableSetOf<String>()
    val pendingResults = mutableMapOf<String, ActivityResult>()

    /** Delivers to the key's callback, or keeps the result pending when the key has none. */
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val key = requestCodeToKey[requestCode] ?: return false
        val result = ActivityResult(resultCode, data)
        val callback = keyToInfo[key]?.callback
        if (callback == null) {
            launchedKeys.remove(key)
            pendingResults[key] = result
        } else if (launchedKeys.remove(key)) {
            callback.onActivityResult(result)
        }
        return true
    }
}
