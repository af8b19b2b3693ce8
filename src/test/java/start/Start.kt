/*
 * Runs MainActivity under Robolectric from the command line and feeds it calls. Start.run parses
 * -Dstart.calls and sends each call through invokeMethod, and main runs Start with JUnitCore and
 * turns the outcome into an exit code.
 */
package start

import A.D_2
import G1.k_2
import android.os.Looper
import com.brimelin.gv_player.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import kotlin.system.exitProcess

/**
 * The README's start: Robolectric is the host. It launches MainActivity through create, start and
 * resume, then, standing in for the Dart UI, sends each call of -Dstart.calls (separated by
 * spaces, each `[channel#]method[:json arguments]`) to the handler on that channel and prints the
 * reply. The app's log goes to standard output.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity resumed; channels: ${activity.handlers.keys}")
        // Specs are split on single spaces and blanks are dropped, so an unset property runs no
        // calls and JSON arguments cannot contain spaces.
        for (spec in System.getProperty("start.calls", "").split(" ").filter { it.isNotBlank() }) {
            // For example, x#m:[1] gives channel x, method m and arguments [1]. Without a #,
            // substringAfter returns the whole spec and the storage channel is used.
            val channel = if ('#' in spec) spec.substringBefore('#') else activity.STORAGE_CHANNEL
            val call = spec.substringAfter('#')
            val method = call.substringBefore(':')
            val arguments = if (':' in call) plain(JSONTokener(call.substringAfter(':')).nextValue()) else null
            activity.invokeMethod(channel, D_2(method, arguments), object : k_2 {
                override fun d(result: Any?) = println("$method -> success: $result")
                override fun a(code: String, message: String?, details: Any?) = println("$method -> error: $code $message")
                override fun b() = println("$method -> not implemented")
            })
            // Idling after each call lets posted replies print before the next call is sent.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Turns org.json values into the Map, List and null shapes that handlers receive, recursing
     * into nested objects and arrays.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}

fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit status is 1 if any test failed and 0 otherwise.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
