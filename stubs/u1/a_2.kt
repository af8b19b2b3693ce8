// Stand-in for the sensors plugin (minified u1.a_2), which is not served: its five sensor
// channels, each with its SensorManager, listener, sensor and sampling period. Attaching it to
// the engine puts TaggedDispatcher on its method channel, as plugin registration does.
package u1

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.callbacks.TaggedDispatcher

class a_2 {
    class Channel(val a: SensorManager, val d: Sensor?) {
        /** The registered listener, while one is. */
        var c: SensorEventListener? = null

        /** The sampling period in microseconds. */
        var f: Int = SensorManager.SENSOR_DELAY_NORMAL
    }

    lateinit var k: Channel
    lateinit var l: Channel
    lateinit var m: Channel
    lateinit var n: Channel
    lateinit var o: Channel

    fun attach(engine: w1.c) {
        val sensorManager = engine.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        fun channel(type: Int) = Channel(sensorManager, sensorManager.getDefaultSensor(type))
        k = channel(Sensor.TYPE_ACCELEROMETER)
        l = channel(Sensor.TYPE_LINEAR_ACCELERATION)
        m = channel(Sensor.TYPE_GYROSCOPE)
        n = channel(Sensor.TYPE_MAGNETIC_FIELD)
        o = channel(Sensor.TYPE_PRESSURE)
        engine.setMethodCallHandler(METHOD_CHANNEL, TaggedDispatcher(this, 20))
    }

    companion object {
        const val METHOD_CHANNEL = "sensors/method"
    }
}
