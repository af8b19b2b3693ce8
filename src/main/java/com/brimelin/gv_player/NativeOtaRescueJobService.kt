/*
 * Starts a named worker thread that reads the stored unhealthy-boot count and runs the watchdog's
 * rescue check. The thread always calls jobFinished, without reschedule, even if the check throws.
 */
package com.brimelin.gv_player

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import app.ota.NativeOtaWatchdog

/**
 * The periodic job that NativeOtaWatchdog.scheduleRescueJob schedules. The check runs off the
 * main thread; a crash loop (3 or more unhealthy boots, as in MainActivity) forces the rescue.
 */
class NativeOtaRescueJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        val ctx = applicationContext
        Thread(Runnable {
            try {
                val prefs = ctx.getSharedPreferences("gv_native_watchdog", Context.MODE_PRIVATE)
                val crashLoop = prefs.getInt("consecutive_unhealthy_boots", 0) >= 3
                NativeOtaWatchdog.runRescueCheck(ctx, crashLoop)
            } finally {
                jobFinished(params, false)
            }
        }, "gv-native-rescue-job").start()
        // True tells the scheduler the work goes on until jobFinished is called.
        return true
    }

    /**
     * False asks for no retry when the system stops the job early.
     */
    override fun onStopJob(params: JobParameters): Boolean = false
}
