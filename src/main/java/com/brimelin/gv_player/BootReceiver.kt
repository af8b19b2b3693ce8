/*
 * On boot completion, or after this app's own package is replaced, schedules the OTA rescue job
 * and then brings MainActivity up in a new task.
 */
package com.brimelin.gv_player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.ota.NativeOtaWatchdog

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action == Intent.ACTION_BOOT_COMPLETED || action == "android.intent.action.MY_PACKAGE_REPLACED") {
            // The rescue job is scheduled before the launch, so it stays scheduled even when
            // startActivity throws.
            NativeOtaWatchdog.scheduleRescueJob(context.applicationContext)
            val launchIntent = Intent(context, MainActivity::class.java)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            try {
                context.startActivity(launchIntent)
            } catch (e: Exception) {
                // Launch failures are ignored
            }
        }
    }
}
