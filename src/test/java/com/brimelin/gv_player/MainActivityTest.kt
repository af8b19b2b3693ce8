/*
 * Robolectric tests of MainActivity's storage-channel methods and of the app's boot, device-admin
 * and install receivers. Each test builds the activity with launch and sends calls through the
 * call helper. It then checks the effects that the shadows record: started intents, lock-task
 * state, window flags, pending jobs and the gv_native_watchdog preferences. The fields point at
 * application-wide state, so the asserts can see what the app writes under that preferences name
 * and what a receiver starts. nextStarted removes one intent per call, so the asserts must read
 * intents in the order the app started them.
 */
package com.brimelin.gv_player

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.app.job.JobScheduler
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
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
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is the same named store that the app writes to, so a test can both seed values in it
     * and read back what the calls left.
     */
    private val prefs = context.getSharedPreferences("gv_native_watchdog", Context.MODE_PRIVATE)
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    private val packageManager = shadowOf(context.packageManager)

    /**
     * setup() drives create, start, postCreate, resume and visible, and it returns the controller
     * so that tests can pause and resume later.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Makes the app's own DeviceAdminReceiver the device owner in the shadow policy manager, which
     * turns startKioskMode from an error into a pin.
     */
    private fun makeDeviceOwner() {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        shadowOf(dpm).setDeviceOwner(ComponentName(context, DeviceAdminReceiver::class.java))
    }

    /**
     * Registers a match only for intents equal to this one, data included, so the package-URI form
     * of an action stays unresolved until it is registered separately.
     */
    private fun resolvable(intent: Intent, packageName: String = "com.android.settings") {
        val info = ResolveInfo()
        info.activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "Screen" }
        packageManager.addResolveInfoForIntent(intent, info)
    }

    /**
     * Pops the oldest started activity and gives null once the queue is empty.
     */
    private fun nextStarted(): Intent? = app.nextStartedActivity

    private fun jobs() = context.getSystemService(JobScheduler::class.java)!!

    @Test
    fun launchKeepsScreenOnCountsBootAndSchedulesRescueJob() {
        val activity = launch().get()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Fresh preferences start at 0, so one launch leaves 1.
        assertEquals(1, prefs.getInt("consecutive_unhealthy_boots", 0))
        val job = jobs().getPendingJob(3101)!!
        assertEquals(NativeOtaRescueJobService::class.java.name, job.service.className)
        assertTrue(job.isPeriodic && job.isPersisted)
    }

    @Test
    fun kioskPinsOnlyAsDeviceOwnerAndResumeRepinsOnlyAfterStart() {
        val controller = launch()
        val activity = controller.get()
        // Without a device owner, the call answers an error code and no lock task starts.
        assertEquals("NOT_DEVICE_OWNER", activity.call("startKioskMode").error)
        assertFalse(shadowOf(activity).isLockTask)

        makeDeviceOwner()
        controller.pause().resume()
        // Becoming device owner is not enough, because resume re-pins only after startKioskMode
        // has turned kiosk on.
        assertFalse("resume pins only after startKioskMode", shadowOf(activity).isLockTask)
        assertEquals(true, activity.call("startKioskMode").result)
        assertTrue(shadowOf(activity).isLockTask)
        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        val allowed = dpm.getLockTaskPackages(ComponentName(context, DeviceAdminReceiver::class.java)).toList()
        // The list compare also checks order: the app's own package comes first, then the three
        // settings packages.
        assertEquals(listOf(context.packageName, "com.android.settings", "com.android.tv.settings", "com.google.android.tv.settings"), allowed)

        // Unpinning directly, rather than through stopKioskMode, leaves kiosk on, so the next
        // resume pins again.
        activity.stopLockTask()
        controller.pause().resume()
        assertTrue("resume pins again while kiosk is on", shadowOf(activity).isLockTask)

        // stopKioskMode both unpins and turns kiosk off, so the resume that follows stays
        // unpinned.
        assertEquals(true, activity.call("stopKioskMode").result)
        assertFalse(shadowOf(activity).isLockTask)
        controller.pause().resume()
        assertFalse(shadowOf(activity).isLockTask)
    }

    @Test
    fun setKeepScreenOnAddsOrClearsTheFlag() {
        val activity = launch().get()
        fun flagOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        assertEquals(true, activity.call("setKeepScreenOn", mapOf("enabled" to false)).result)
        assertFalse(flagOn())
        // An empty map with no enabled key turns the flag back on, so a missing argument counts as
        // true.
        assertEquals(true, activity.call("setKeepScreenOn", emptyMap<String, Any>()).result)
        assertTrue(flagOn())
    }

    @Test
    fun settingsScreensOpenInANewTask() {
        val activity = launch().get()
        // Each call must start exactly one intent with FLAG_ACTIVITY_NEW_TASK set, and that intent
        // is read back before the next call.
        for ((method, action) in listOf(
            "openSystemSettings" to Settings.ACTION_SETTINGS,
            "openTimezoneSettings" to Settings.ACTION_DATE_SETTINGS,
            "openWifiSettings" to Settings.ACTION_WIFI_SETTINGS,
        )) {
            assertEquals(true, activity.call(method).result)
            val started = nextStarted()!!
            assertEquals(action, started.action)
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
    }

    @Test
    fun overlaySettingsFallBackToGenericThenAppDetails() {
        val activity = launch().get()
        val packageUri = Uri.parse("package:${context.packageName}")
        // Nothing resolves yet, so the call falls through to the app-details screen and still
        // answers true.
        assertEquals(true, activity.call("openOverlayPermissionSettings").result)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted()!!.action)

        // Only the plain action resolves here, so the generic overlay screen opens without data.
        resolvable(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
        activity.call("openOverlayPermissionSettings")
        nextStarted()!!.let { assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.action); assertNull(it.data) }

        // Once the package-URI form also resolves, it wins. The order is therefore package screen,
        // then generic screen, then app details.
        resolvable(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri))
        activity.call("openOverlayPermissionSettings")
        assertEquals(packageUri, nextStarted()!!.data)
    }

    @Test
    fun requestAutoStartSetupTakesTheFirstStepThatApplies() {
        val activity = launch().get()
        val roles = shadowOf(activity.getSystemService(RoleManager::class.java))
        roles.addAvailableRole(RoleManager.ROLE_HOME)
        roles.addHeldRole(RoleManager.ROLE_HOME)
        // Holding the home role answers ALREADY_DEFAULT_HOME before any other step is tried.
        assertEquals("ALREADY_DEFAULT_HOME", activity.call("requestAutoStartSetup").result)

        // Another launcher answers HOME and the role is free: it is requested.
        roles.removeHeldRole(RoleManager.ROLE_HOME)
        roles.addAvailableRole(RoleManager.ROLE_HOME)
        resolvable(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.other.launcher")
        assertEquals("ROLE_HOME_REQUESTED", activity.call("requestAutoStartSetup").result)
        // The role request is started for a result, under the activity's homeRoleRequestCode.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(activity.homeRoleRequestCode, request.requestCode)

        roles.removeAvailableRole(RoleManager.ROLE_HOME)
        // With the role unavailable and no home-settings screen resolvable, the overlay step runs
        // and lands on app details, as in the previous test.
        assertEquals("OVERLAY_SETTINGS_OPENED", activity.call("requestAutoStartSetup").result)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted()!!.action)

        resolvable(Intent(Settings.ACTION_HOME_SETTINGS))
        // Once ACTION_HOME_SETTINGS resolves, it is taken ahead of the overlay step.
        assertEquals("HOME_SETTINGS_OPENED", activity.call("requestAutoStartSetup").result)
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextStarted()!!.action)
    }

    @Test
    fun triggerOtaUpdateChecksItsArgumentAndHandsTheApkToTheWatchdog() {
        val activity = launch().get()
        // A map without apkPath is rejected before any file is looked at.
        assertEquals("INVALID_ARGUMENT", activity.call("triggerOtaUpdate", emptyMap<String, Any>()).error)
        val apk = File(context.cacheDir, "update.apk")
        // The path is well formed, but nothing has been written there yet.
        assertEquals("FILE_NOT_FOUND", activity.call("triggerOtaUpdate", mapOf("apkPath" to apk.path)).error)

        apk.writeText("apk")
        packageManager.setCanRequestPackageInstalls(false)
        // A missing install permission answers a result, not an error, and opens the
        // unknown-sources screen.
        assertEquals("NEEDS_INSTALL_PERMISSION", activity.call("triggerOtaUpdate", mapOf("apkPath" to apk.path)).result)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted()!!.action)

        packageManager.setCanRequestPackageInstalls(true)
        assertEquals(true, activity.call("triggerOtaUpdate", mapOf("apkPath" to apk.path, "targetBuildNumber" to 7)).result)
        val view = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The APK is shared as a content URI: the package name plus .fileprovider as authority,
        // then the root name apk, then the file name.
        assertEquals("content://com.brimelin.gv_player.fileprovider/apk/update.apk", view.data.toString())
    }

    @Test
    fun markBootHealthyResetsTheWatchdog() {
        val activity = launch().get()
        // commit writes synchronously, so the handler reads the seeded 2 and the error string.
        prefs.edit().putInt("consecutive_unhealthy_boots", 2).putString("last_ota_error", "boom").commit()
        assertEquals(true, activity.call("markBootHealthy").result)
        assertEquals(0, prefs.getInt("consecutive_unhealthy_boots", -1))
        assertEquals(1L, prefs.getLong("last_healthy_version_code", -1))
        // The error key is removed rather than blanked.
        assertFalse(prefs.contains("last_ota_error"))
    }

    @Test
    fun statusCallsAnswerMapsAndNumbers() {
        val activity = launch().get()
        val status = activity.call("getApplianceSetupStatus").result as Map<*, *>
        // The status map must have exactly these six keys, and any extra key fails the test.
        assertEquals(
            setOf("isDefaultHome", "canDrawOverlays", "isDeviceOwner", "canInstallPackages", "supportedAbis", "isAutoStartReady"),
            status.keys,
        )
        assertEquals(false, status["isDeviceOwner"])
        assertEquals(android.os.Build.SUPPORTED_ABIS.toList(), status["supportedAbis"])
        assertTrue(activity.call("getFreeDiskSpace").result as Long > 0)
        // Total space is read from filesDir, so the two values must match exactly.
        assertEquals(activity.filesDir.totalSpace, activity.call("getTotalDiskSpace").result)
        assertEquals(setOf("ip", "tcpPort", "tlsPort"), (activity.call("getAdbInfo").result as Map<*, *>).keys)
        // An unknown method answers not implemented rather than an error.
        assertTrue(activity.call("noSuchMethod").notImplemented)
    }

    @Test
    fun bootReceiverSchedulesAndOpensThePlayerOnlyForItsActions() {
        // ACTION_SCREEN_ON is ignored: nothing is started and no job is scheduled.
        BootReceiver().onReceive(context, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(nextStarted())
        assertNull(jobs().getPendingJob(3101))
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            BootReceiver().onReceive(context, Intent(action))
            assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        }
        // Those two actions also leave the rescue job pending, under the same id the activity
        // uses.
        assertEquals(NativeOtaRescueJobService::class.java.name, jobs().getPendingJob(3101)!!.service.className)
    }

    @Test
    fun deviceAdminReceiverToastsBothChanges() {
        DeviceAdminReceiver().onReceive(context, Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED))
        // The toast text is compared exactly, for both the enable and the disable broadcast.
        assertEquals("Acme Player Kiosk Mode Enabled", ShadowToast.getTextOfLatestToast())
        DeviceAdminReceiver().onReceive(context, Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED))
        assertEquals("Acme Player Kiosk Mode Disabled", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun otaInstallReceiverRecordsOutcomes() {
        // Every status intent carries target build 9 under gv_target_build, which the receiver
        // copies into the preferences.
        fun status(code: Int) = Intent().putExtra(PackageInstaller.EXTRA_STATUS, code).putExtra("gv_target_build", 9)
        // STATUS_FAILURE is 1, so the stored error reads status=1 followed by the status message.
        OtaInstallReceiver().onReceive(context, status(PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "bad"))
        assertEquals(9, prefs.getInt("last_failed_install_build", -1))
        assertEquals("PackageInstaller failed (status=1): bad", prefs.getString("last_ota_error", null))

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action starts the confirmation intent taken from EXTRA_INTENT and leaves
        // the failed-build record in place.
        OtaInstallReceiver().onReceive(context, status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, nextStarted()!!.action)
        assertEquals(9, prefs.getInt("last_failed_install_build", -1))

        prefs.edit().putInt("consecutive_unhealthy_boots", 4).commit()
        // Success records build 9 as installed, clears the seeded boot counter and both failure
        // keys, and relaunches MainActivity.
        OtaInstallReceiver().onReceive(context, status(PackageInstaller.STATUS_SUCCESS))
        assertEquals(9, prefs.getInt("last_installed_build", -1))
        assertEquals(0, prefs.getInt("consecutive_unhealthy_boots", -1))
        assertFalse(prefs.contains("last_failed_install_build") || prefs.contains("last_ota_error"))
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
