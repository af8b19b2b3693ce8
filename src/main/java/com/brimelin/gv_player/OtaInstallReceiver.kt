/*
 * Handles PackageInstaller status broadcasts and records the outcome in the gv_native_watchdog
 * preferences that MainActivity also uses. A pending-user-action status launches the system's
 * confirmation intent and returns without touching preferences. Any other failure stores the error
 * text and, when known, the failed target build. Success clears those keys, resets the
 * unhealthy-boot counter, stores the installed build and relaunches MainActivity.
 */
package com.brimelin.gv_player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import app.install.PackageFlags

class OtaInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status counts as a failure. A missing gv_target_build gives -1,
        // which the targetBuild > 0 checks skip.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
        val targetBuild = intent.getIntExtra("gv_target_build", -1)

        val prefs = context.applicationContext.getSharedPreferences("gv_native_watchdog", Context.MODE_PRIVATE)
        
        if (status != PackageInstaller.STATUS_SUCCESS) {
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // From Tiramisu on, the extra is read through PackageFlags.getExtraIntent; older
                // versions use the deprecated untyped getParcelableExtra.
                val confirmIntent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    PackageFlags.getExtraIntent(intent)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?
                }
                confirmIntent?.let {
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        context.startActivity(it)
                    } catch (e: Exception) {
                        android.util.Log.e("GVOtaInstallReceiver", "Failed to launch pending user confirmation intent: ${e.message}")
                    }
                }
                // Returning here leaves last_ota_error and the boot counter untouched until the
                // final status arrives.
                return
            }

            val errorMsg = "PackageInstaller failed (status=$status): $message"
            android.util.Log.e("GVOtaInstallReceiver", errorMsg)
            val editor = prefs.edit().putString("last_ota_error", errorMsg)
            
            if (targetBuild > 0) {
                editor.putInt("last_failed_install_build", targetBuild)
            }
            editor.apply()
        } else {
            android.util.Log.i("GVOtaInstallReceiver", "PackageInstaller succeeded (targetBuild=$targetBuild). Relaunching MainActivity.")
            // Resetting the counter to 0 means the next MainActivity onCreate counts 1, below its
            // rescue threshold of 3.
            val editor = prefs.edit()
                .remove("last_failed_install_build")
                .remove("last_ota_error")
                .putInt("consecutive_unhealthy_boots", 0)
                
            if (targetBuild > 0) {
                editor.putInt("last_installed_build", targetBuild)
            }
            editor.apply()

            val launchIntent = Intent(context, MainActivity::class.java)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            try {
                context.startActivity(launchIntent)
            } catch (e: Exception) {
                android.util.Log.w("GVOtaInstallReceiver", "Relaunch from OtaInstallReceiver deferred to MY_PACKAGE_REPLACED: ${e.message}")
            }
        }
    }
}
