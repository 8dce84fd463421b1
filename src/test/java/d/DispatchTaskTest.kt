/*
 * Robolectric tests of DispatchTask, each posted to the main looper and run by idling it. The
 * registry is prefilled with two launched keys: request code 1 has a callback that records what it
 * gets, and request code 2 has none. The tests cover three cases: kind 0 handing a ResultBox's
 * result to the registry, kind 1 turning a SendIntentException into a cancel, and other kinds
 * delivering to a ServiceHolder's channel.
 */
package d

import Z0.ResultBox
import android.app.Activity
import android.app.Instrumentation.ActivityResult
import android.content.Intent
import android.content.IntentSender
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.CallbackInfo
import f0.ServiceHolder
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private val delivered = mutableListOf<ActivityResult>()
    private val registry = ActivityResultRegistry().apply {
        requestCodeToKey[1] = "waiting"
        keyToInfo["waiting"] = CallbackInfo { delivered += it }
        launchedKeys += "waiting"
        requestCodeToKey[2] = "unregistered"
        keyToInfo["unregistered"] = CallbackInfo(null)
        launchedKeys += "unregistered"
    }

    private fun post(task: DispatchTask) {
        Handler(Looper.getMainLooper()).post(task)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun kindZeroDeliversOnceOrKeepsTheResultPending() {
        val result = ActivityResult(Activity.RESULT_OK, Intent("done"))
        post(DispatchTask(1, 0, registry, ResultBox(result)))
        // The second dispatch finds the key no longer launched, so the callback runs only once.
        post(DispatchTask(1, 0, registry, ResultBox(result)))
        assertEquals(listOf(result), delivered)

        post(DispatchTask(2, 0, registry, ResultBox(result)))
        // With no callback, the registry keeps the result pending and drops the key from
        // launchedKeys.
        assertSame(result, registry.pendingResults["unregistered"])
        assertFalse("unregistered" in registry.launchedKeys)

        // Request code 3 has no key, so nothing changes.
        post(DispatchTask(3, 0, registry, ResultBox(result)))
        assertEquals(1, registry.pendingResults.size)
        assertEquals(1, delivered.size)
    }

    @Test
    fun kindOneCancelsWithTheSendIntentException() {
        val failure = IntentSender.SendIntentException("sender gone")
        post(DispatchTask(1, 1, registry, failure))
        val result = delivered.single()
        assertEquals(Activity.RESULT_CANCELED, result.resultCode)
        // The exception arrives as a serializable extra under the androidx contract's key,
        // together with RESULT_CANCELED.
        assertSame(failure, result.resultData.getSerializableExtra(
            "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", IntentSender.SendIntentException::class.java))
    }

    @Test
    fun otherKindsHandThePayloadToTheHoldersChannel() {
        val holder = ServiceHolder()
        post(DispatchTask(7, 2, holder, "payload"))
        assertEquals(mapOf(7 to "payload"), holder.channel.payloads)
    }
}
