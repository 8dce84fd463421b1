package f0

import java.io.Serializable

/** Owner of the channel that [d.DispatchTask] hands payloads to. */
class ServiceHolder {
    val channel = Channel()

    /** Keeps each payload under its request code for the holder's owner. */
    class Channel {
        val payloads = mutableMapOf<Int, Serializable>()

        fun deliver(requestCode: Int, payload: Serializable) {
            payloads[requestCode] = payload
        }
    }
}
