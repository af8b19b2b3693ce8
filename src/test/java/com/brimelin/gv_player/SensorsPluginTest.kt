/*
 * Robolectric test of the sensor handler on the u1.a_2.METHOD_CHANNEL channel. A gyroscope is
 * added to the shadow SensorManager before the activity is built. The test then unwraps the
 * TaggedDispatcher in activity.handlers to reach the handler and seeds a listener in it. This lets
 * the sampling-period calls be checked against both the stored values and the listeners that the
 * sensor manager holds.
 */
package com.brimelin.gv_player

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.callbacks.TaggedDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SensorsPluginTest {
    @Test
    fun samplingPeriodIsStoredAndARegisteredListenerReregistered() {
        val sensorManager = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
        shadowOf(sensorManager).addSensor(gyroscope)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val plugin = (activity.handlers[u1.a_2.METHOD_CHANNEL] as TaggedDispatcher).delegate as u1.a_2

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {}
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // With a listener present, the gyroscope call is expected to register it again under the
        // new period.
        plugin.m.c = listener
        val reply = activity.call("setGyroscopeSamplingPeriod", 20_000, u1.a_2.METHOD_CHANNEL)
        assertNull(reply.result)
        assertFalse(reply.notImplemented)
        assertEquals(20_000, plugin.m.f)
        assertTrue(shadowOf(sensorManager).hasListener(listener, gyroscope))

        activity.call("setBarometerSamplingPeriod", 5_000, u1.a_2.METHOD_CHANNEL)
        assertEquals(5_000, plugin.o.f)
        // The barometer call stores its period but adds no listener.
        assertEquals(listOf(listener), shadowOf(sensorManager).listeners)
        // Unknown method names on this channel answer not implemented.
        assertTrue(activity.call("setUnknownSamplingPeriod", 1, u1.a_2.METHOD_CHANNEL).notImplemented)
    }
}
