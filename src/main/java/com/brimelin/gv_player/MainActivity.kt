/*
 * Runs the player's Flutter activity and counts its launches as possibly unhealthy boots. Every
 * onCreate raises a counter in the gv_native_watchdog preferences, which OtaInstallReceiver resets
 * after a successful install. On the third launch without a reset it also starts an immediate
 * rescue check. The class also checks whether the app is the default home app, re-enters lock task
 * mode on resume when kiosk mode is set, and opens overlay-permission settings.
 */
package com.brimelin.gv_player

import android.app.admin.DevicePolicyManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import app.ota.NativeOtaWatchdog
import app.callbacks.TaggedDispatcher
import app.role.RoleHelper
import w1.c

class MainActivity : c() {
    val STORAGE_CHANNEL = "com.brimelin.gv_player/storage"
    val STORAGE_REQUEST_CODE = 3001
    val homeRoleRequestCode = 3002

    /**
     * onResume only tries lock task mode while this is true.
     */
    var kioskModeEnabled = false

    /**
     * On Android Q and later, a held home role confirms at once. Otherwise, after a null service,
     * an unheld role or an exception, it resolves the default ACTION_MAIN/CATEGORY_HOME activity
     * and compares its package with ours. Any failure there gives false.
     */
    fun isDefaultHome(): Boolean {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            try {
                val roleManager = getSystemService(Context.ROLE_SERVICE) as? RoleManager
                if (roleManager != null && RoleHelper.isHomeRoleHeld(roleManager)) {
                    return true
                }
            } catch (e: Exception) {
                // Ignore
            }
        }
        
        try {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            val resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            val currentHomePackage = resolveInfo?.activityInfo?.packageName
            return currentHomePackage == packageName
        } catch (e: Exception) {
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val prefs = applicationContext.getSharedPreferences("gv_native_watchdog", Context.MODE_PRIVATE)
        // The count goes up before anything else runs, so a stored 2 becomes 3 here and meets the
        // threshold below.
        val unhealthyBoots = prefs.getInt("consecutive_unhealthy_boots", 0) + 1
        prefs.edit().putInt("consecutive_unhealthy_boots", unhealthyBoots).apply()
        
        NativeOtaWatchdog.scheduleRescueJob(applicationContext)
        
        // The check runs on a daemon thread so that onCreate is not blocked, and the daemon thread
        // does not keep the process alive.
        if (unhealthyBoots >= 3) {
            android.util.Log.w("GVNativeOtaWatchdog", "Detected $unhealthyBoots consecutive unhealthy boots; triggering immediate out-of-band rescue check.")
            Thread(Runnable {
                NativeOtaWatchdog.runRescueCheck(applicationContext, true)
            }, "gv-native-rescue-crashloop").apply {
                isDaemon = true
                start()
            }
        }
    }

    // Flutter's configure hook: the Dart UI's calls on STORAGE_CHANNEL reach TaggedDispatcher.
    override fun configureChannels() {
        setMethodCallHandler(STORAGE_CHANNEL, TaggedDispatcher(this, 19))
    }

    override fun onResume() {
        super.onResume()
        if (kioskModeEnabled) {
            try {
                val devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                // Lock task mode is started only for a device-owner app. Any exception is
                // swallowed, leaving the activity unpinned.
                if (devicePolicyManager.isDeviceOwnerApp(packageName)) {
                    startLockTask()
                }
            } catch (e: Exception) {
                // Ignore
            }
        }
    }


    /**
     * Tries three intents in turn: overlay settings for this package, general overlay settings,
     * then this app's details page. The last one is started without a resolve check.
     */
    fun openOverlaySettings() {
        var intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }
    }

    companion object {
        const val defaultMode = 0

        @JvmStatic
        fun getSystemProperty(name: String): String = try {
            val systemProperties = Class.forName("android.os.SystemProperties")
            val getMethod = systemProperties.getMethod("get", String::class.java)
            getMethod.invoke(null, name) as String
        } catch (e: Exception) { "" }
    }

}
