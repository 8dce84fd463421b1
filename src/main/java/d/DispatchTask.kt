package d

import Z0.ResultBox
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import androidx.activity.result.ActivityResultRegistry
import f0.ServiceHolder
import java.io.Serializable

// Runnable that completes an activity result request. Depending on
// DispatchTask.kind it either (a) dispatches a result to its registered callback,
// (b) cancels the request with a SendIntentException, or (c) hands the payload
// to the owner's channel.
class DispatchTask(
    private val requestCode: Int,
    private val kind: Int,
    private val owner: Any,
    private val payload: Any,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> { // dispatch to the registered callback, or keep the result pending
                val registry = owner as ActivityResultRegistry
                val result = (payload as ResultBox).value
                // A request code with no key is dropped without effect.
                val key = registry.requestCodeToKey[requestCode]
                if (key != null) {
                    val callback = registry.keyToInfo[key]?.callback
                    // With no callback, the result is kept in pendingResults and the key is taken
                    // off launchedKeys.
                    if (callback == null) {
                        registry.launchedKeys.remove(key)
                        registry.pendingResults[key] = result
                    } else if (registry.launchedKeys.remove(key)) {
                        callback.onActivityResult(result)
                    }
                }
            }
            1 -> { // cancel the request, reporting the SendIntentException
                val registry = owner as ActivityResultRegistry
                val e = payload as IntentSender.SendIntentException
                val intent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", e)
                // The intent carries the exception under the extra key.
                registry.dispatchResult(requestCode, Activity.RESULT_CANCELED, intent)
            }
            else -> { // hand the payload to the owner's channel
                val holder = owner as ServiceHolder
                // The payload must be Serializable, or the cast throws ClassCastException.
                holder.channel.deliver(requestCode, payload as Serializable)
            }
        }
    }
}
