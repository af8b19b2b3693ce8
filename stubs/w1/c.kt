// Stand-in for Flutter's activity (minified w1.c), which is not served and whose engine is not
// rebuilt. When created it attaches the plugins and runs the configure hook, where the app
// registers its method-call handlers; the host (the start, a test) delivers calls through
// invokeMethod, as the Dart side would.
package w1

import A.D_2
import G1.k_2
import H1.m_2
import android.app.Activity
import android.os.Bundle

open class c : Activity() {
    val handlers = HashMap<String, m_2>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        u1.a_2().attach(this)
        configureChannels()
    }

    /** Flutter's configure hook: the app registers its handlers here. */
    open fun configureChannels() {}

    fun setMethodCallHandler(channel: String, handler: m_2) {
        handlers[channel] = handler
    }

    /** Delivers a call to the channel's handler; a channel without one answers not implemented. */
    fun invokeMethod(channel: String, call: D_2, reply: k_2) {
        handlers[channel]?.i(call, reply) ?: reply.b()
    }
}
