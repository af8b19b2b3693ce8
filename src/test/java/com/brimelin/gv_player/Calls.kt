/*
 * Test helpers that act as the Dart side. call wraps a method name and its arguments, hands them
 * to MainActivity.invokeMethod with a fresh Reply, and then idles the main looper so that replies
 * posted there arrive before the Reply is read.
 */
package com.brimelin.gv_player

import A.D_2
import G1.k_2
import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** What a handler answered: the result, or the error code, or not implemented. */
class Reply : k_2 {
    var result: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun d(result: Any?) { this.result = result }
    override fun a(code: String, message: String?, details: Any?) { error = code }
    override fun b() { notImplemented = true }
}

/** Sends a call on [channel] as the Dart side does and runs the main looper. */
fun MainActivity.call(method: String, arguments: Any? = null, channel: String = STORAGE_CHANNEL): Reply {
    val reply = Reply()
    invokeMethod(channel, D_2(method, arguments), reply)
    // Without this idle, work posted to the main thread would not have run yet, and the Reply
    // could still be empty.
    shadowOf(Looper.getMainLooper()).idle()
    return reply
}
