/*
 * Routes callbacks from several unrelated interfaces to one delegate object, and the immutable tag
 * chooses which behaviour applies and what type the delegate is cast to. The delegate must match
 * the tag's expected type, or the first cast throws ClassCastException. The callbacks covered
 * include building a value from a container lookup, storing a provider's value under a lock, and
 * running a budgeted backfill pass over collections. It also answers named method calls for an
 * activity (tag 19) or sensor sampling changes (other tags), forwards task outcomes, and turns
 * task results into documents, version checks or converted lists. The class keeps no mutable state
 * of its own, so callbacks need no particular call order.
 */
package app.callbacks

import L0.t_2

import M1.N_2

import R0.G_2
import R0.H_2
import R0.d0_2
import R0.h0_2
import R0.k0_2
import R0.q0_2

import U0.C_2
import U0.P_2
import U0.U

import W0.D_2

import X0.n_2

import Y0.o_2

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task

import d1.r_2
import d1.s_2

import java.util.concurrent.Executor

import app.ota.NativeOtaWatchdog

// Implements several callback interfaces; [tag] selects which behaviour applies to [delegate].
class TaggedDispatcher(val delegate: Any?, val tag: Int) :
    s_2, L0.e, Continuation<Any?, Any?>, f1.a_2, OnSuccessListener<Any?>, r_2, OnCompleteListener<Any?>,
    H1.m_2 {

    override fun c(container: t_2): Any {
        // The delegate is used as the lookup key for the Executor, so it must be an L0.s_2 here
        // whatever the tag is. The Context and G0.h_2 lookups are cast without null checks.
        return e1.c(
            container.a(android.content.Context::class.java) as android.content.Context,
            (container.a(G0.h_2::class.java) as G0.h_2).f(),
            container.c(L0.s_2.a(e1.d_2::class.java)),
            container.f(i1.b_2::class.java),
            container.b(delegate as L0.s_2) as Executor,
        )
    }

    override fun apply(value: Any?): Any {
        // Only tag 10 takes the first branch. Every other tag casts the delegate to k0_2 and
        // returns true when the collection from a(...) is non-empty.
        return when (tag) {
            // The nullable cast lets a null value through on this branch, while the else branch
            // casts to a non-null X0.k_2 and throws on null.
            10 -> (delegate as C_2).f(value as X0.k_2?)
            else -> !(delegate as k0_2).a(i0.a_2.L(value as X0.k_2)).isEmpty()
        }
    }

    override fun b(provider: f1.b_2) {
        when (tag) {
            6 -> {
                // The null check runs while holding the delegate's monitor. Nothing is stored on
                // this path.
                synchronized(delegate as S0.a_2) {
                    // Only an absent instance is accepted here
                    if (provider.get() != null) {
                        // Any non-null provider value ends in this exception reaching the caller,
                        // while null returns normally.
                        throw ClassCastException()
                    }
                }
            }
            else -> {
                val target = delegate as S0.d_2
                // The three steps run under the target's lock so that k is assigned before q0 runs
                // and before k.b uses it with f.
                synchronized(target) {
                    target.k = provider.get() as K0.a_2
                    target.q0()
                    target.k.b(target.f)
                }
            }
        }
    }

    /**
     * Runs one backfill pass over collections in the order indexManager.v() yields them,
     * spending a budget of backfiller.e documents. It returns the number of documents processed.
     * For example, with a budget of 50, a first collection of 20 and a second of 30, the pass
     * returns 50.
     */
    override fun get(): Any {
        val backfiller = delegate as W0.f_2
        val indexManager = backfiller.c.b.b
        // Collects the names already handled in this pass, so a collection that v() yields a
        // second time ends the loop instead of being processed twice.
        val processedCollections = HashSet<String>()
        val maxDocuments = backfiller.e
        var remainingBudget = maxDocuments
        // The loop also stops early when v() returns null. If that happens on the first call,
        // nothing is read and get returns 0.
        while (remainingBudget > 0) {
            val collection: String? = indexManager.v()
            if (collection == null || processedCollections.contains(collection)) {
                break
            }
            a.a_2.l(1, "IndexBackfiller", "Processing collection: %s", collection)
            val localDocuments = backfiller.d.b.f
            // The stored offset for this collection is where reading resumes, and it is also the
            // floor for the new offset computed below.
            val offset = indexManager.n(collection)
            // Reads at most remainingBudget documents past offset, so one collection can never
            // exceed what is left of the budget.
            val documents = (localDocuments.b as D_2).d(collection, offset, remainingBudget)
            // Budget left after the plain document read. With a budget of 50 and 50 documents
            // read, this is 0, so no overlays are fetched and an empty map is used.
            val remaining = remainingBudget - documents.size
            val overlays = if (remaining > 0) {
                (localDocuments.d as W0.b_2).g(offset.c, remaining, collection)
            } else {
                HashMap<X0.h_2, Y0.d_2>()
            }
            // Tracks the largest overlay.a seen, and stays -1 when there are no overlays.
            var max = -1
            for (overlay in overlays.values) {
                // An overlay for a document not read above still needs an entry in documents.
                // When the mutation is an o_2 the entry comes from the D_2 lookup; otherwise
                // X0.k_2.h builds it.
                if (!documents.containsKey(overlay.b.a)) {
                    val mutation = overlay.b
                    val key = mutation.a
                    documents[key] = if (mutation is o_2) (localDocuments.b as D_2).h(key) else X0.k_2.h(key)
                }
                max = Math.max(max, overlay.a)
            }
            // J receives the overlays and every document key, including the ones just added for
            // overlay-only documents, before p builds the result.
            localDocuments.J(overlays, documents.keys)
            val result = W0.h_2.a(max, localDocuments.p(documents, overlays, emptySet()))
            val changedDocuments = result.b
            // The changed documents are handed to the index manager before the offset is advanced.
            indexManager.p(changedDocuments)
            // Starts at the stored offset and only moves forward, so the new offset never goes
            // behind the old one. For stored offset O and documents with offsets O1 < O and O2 >
            // O, the value ends at O2.
            var nextCollectionGroupOffset = offset
            for ((_, document) in changedDocuments) {
                val documentOffset = X0.b_2.b(document)
                if (documentOffset.a(nextCollectionGroupOffset) > 0) {
                    nextCollectionGroupOffset = documentOffset
                }
            }
            // The first two parts come from the furthest document offset. The third is the larger
            // of result.a and the old offset.c, so it also never decreases.
            val newOffset = X0.b_2(nextCollectionGroupOffset.a, nextCollectionGroupOffset.b, Math.max(result.a, offset.c))
            a.a_2.l(1, "IndexBackfiller", "Updating offset: %s", newOffset)
            indexManager.a(collection, newOffset)
            // The budget shrinks by the number of changed documents, not by the count read, and
            // that is what the return value reflects.
            remainingBudget -= changedDocuments.size()
            processedCollections.add(collection)
        }
        // Budget used in this pass: the starting budget minus what is left.
        return maxDocuments - remainingBudget
    }

    override fun i(method: A.D_2, result: G1.k_2) {
        // Tag 19 answers named calls on the activity. Every other tag treats the delegate as a
        // sensor plugin.
        when (tag) {
            19 -> {
                val mainActivity = delegate as com.brimelin.gv_player.MainActivity
                when (method.b) {
                    "setKeepScreenOn" -> {
                        // A missing or null "enabled" argument counts as true.
                        val enabled = method.h("enabled") as Boolean? ?: true
                        try {
                            // The runnable is only posted to the UI thread, so result.d(true) runs
                            // before the window flag is actually applied.
                            mainActivity.runOnUiThread(com.brimelin.gv_player.KeepScreenOnRunnable(enabled, mainActivity))
                            result.d(true)
                        } catch (e: Exception) {
                            result.a("WINDOW_ERROR", e.message, null)
                        }
                    }
                    "openSystemSettings" -> {
                        try {
                            try {
                                // Lock task mode is left first. Any failure there is swallowed so
                                // the settings screen is still attempted.
                                mainActivity.stopLockTask()
                            } catch (_: Exception) {
                            }
                            val intent = android.content.Intent(android.provider.Settings.ACTION_SETTINGS)
                            // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
                            intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                            mainActivity.startActivity(intent)
                            result.d(true)
                        } catch (e: Exception) {
                            result.a("INTENT_ERROR", e.message, null)
                        }
                    }
                    "openTimezoneSettings" -> {
                        try {
                            try {
                                mainActivity.stopLockTask()
                            } catch (_: Exception) {
                            }
                            // Same sequence as the general settings branch, but it opens the date
                            // and time screen.
                            val intent = android.content.Intent(android.provider.Settings.ACTION_DATE_SETTINGS)
                            intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                            mainActivity.startActivity(intent)
                            result.d(true)
                        } catch (e: Exception) {
                            result.a("INTENT_ERROR", e.message, null)
                        }
                    }
                    "openWifiSettings" -> {
                        try {
                            try {
                                mainActivity.stopLockTask()
                            } catch (_: Exception) {
                            }
                            // Same sequence, opening the Wi-Fi settings screen.
                            val intent = android.content.Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
                            intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                            mainActivity.startActivity(intent)
                            result.d(true)
                        } catch (e: Exception) {
                            result.a("INTENT_ERROR", e.message, null)
                        }
                    }
                    "openOverlayPermissionSettings" -> {
                        try {
                            try {
                                mainActivity.stopLockTask()
                            } catch (_: Exception) {
                            }
                            // Uses the activity's own overlay-settings method, and failures report
                            // a distinct code, OVERLAY_INTENT_ERROR.
                            mainActivity.openOverlaySettings()
                            result.d(true)
                        } catch (e: Exception) {
                            result.a("OVERLAY_INTENT_ERROR", e.message, null)
                        }
                    }
                    "requestAutoStartSetup" -> {
                        // Each step below that succeeds reports its own string and returns from i.
                        // Any exception in steps 1 to 4 falls through to one last attempt at
                        // overlay settings.
                        try {
                            try {
                                mainActivity.stopLockTask()
                            } catch (_: Exception) {
                            }
                            // 1. If already default home, return
                            if (mainActivity.isDefaultHome()) {
                                result.d("ALREADY_DEFAULT_HOME")
                                return
                            }

                            // 2. Try RoleManager (Android 10+)
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                val roleManager = mainActivity.getSystemService(android.content.Context.ROLE_SERVICE) as? android.app.role.RoleManager
                                // When the SDK is below Q, the role is unavailable or the role is
                                // already held, control falls through to step 3.
                                if (roleManager != null && roleManager.isRoleAvailable(android.app.role.RoleManager.ROLE_HOME)) {
                                    if (!roleManager.isRoleHeld(android.app.role.RoleManager.ROLE_HOME)) {
                                        val intent = roleManager.createRequestRoleIntent(android.app.role.RoleManager.ROLE_HOME)
                                        // The outcome of the role request arrives later through
                                        // the activity result for homeRoleRequestCode. This call
                                        // only reports that the request was made.
                                        mainActivity.startActivityForResult(intent, mainActivity.homeRoleRequestCode)
                                        result.d("ROLE_HOME_REQUESTED")
                                        return
                                    }
                                }
                            }

                            // 3. Fallback to Home Settings
                            val intent = android.content.Intent(android.provider.Settings.ACTION_HOME_SETTINGS)
                            intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                            // A null resolveActivity means no installed activity handles the home
                            // settings action, so the overlay fallback is used instead.
                            if (intent.resolveActivity(mainActivity.packageManager) != null) {
                                mainActivity.startActivity(intent)
                                result.d("HOME_SETTINGS_OPENED")
                                return
                            }

                            // 4. Fallback to Overlay Settings
                            mainActivity.openOverlaySettings()
                            result.d("OVERLAY_SETTINGS_OPENED")
                        } catch (e: Exception) {
                            try {
                                // Final fallback
                                mainActivity.openOverlaySettings()
                                result.d("OVERLAY_SETTINGS_OPENED")
                            } catch (e2: Exception) {
                                // The message of the second failure is preferred, and the first
                                // exception's message is used only when it is null.
                                result.a("AUTO_START_ERROR", e2.message ?: e.message, null)
                            }
                        }
                    }
                    "startKioskMode" -> {
                        try {
                            val dpm = mainActivity.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE) as android.app.admin.DevicePolicyManager
                            // Kiosk mode starts only when the app is the device owner. Otherwise
                            // an error is reported and lock task is not touched.
                            val isDeviceOwner = dpm.isDeviceOwnerApp(mainActivity.packageName)

                            if (isDeviceOwner) {
                                val adminComponent = android.content.ComponentName(mainActivity, com.brimelin.gv_player.DeviceAdminReceiver::class.java)
                                // The allowlist is set before startLockTask. It names this package
                                // and three settings packages, so those settings apps can still be
                                // launched while lock task is active.
                                dpm.setLockTaskPackages(adminComponent, arrayOf(mainActivity.packageName, "com.android.settings", "com.android.tv.settings", "com.google.android.tv.settings"))
                                mainActivity.kioskModeEnabled = true
                                mainActivity.startLockTask()
                                result.d(true)
                            } else {
                                result.a("NOT_DEVICE_OWNER", "App is not the Device Owner", null)
                            }
                        } catch (e: Exception) {
                            result.a("KIOSK_ERROR", e.message, null)
                        }
                    }
                    "stopKioskMode" -> {
                        try {
                            // The flag is cleared before stopLockTask, so it is false even when
                            // stopping throws.
                            mainActivity.kioskModeEnabled = false
                            mainActivity.stopLockTask()
                            result.d(true)
                        } catch (e: Exception) {
                            result.a("KIOSK_ERROR", e.message, null)
                        }
                    }
                    "triggerOtaUpdate" -> {
                        val path = method.h("apkPath") as String?
                        val buildNumber = method.h("targetBuildNumber") as Int? ?: 0
                        if (path == null) {
                            result.a("INVALID_ARGUMENT", "apkPath is null", null)
                        } else {
                            try {
                                val file = java.io.File(path)
                                // Lock task is only left once the APK file is confirmed to exist.
                                if (file.exists()) {
                                    try {
                                        mainActivity.stopLockTask()
                                    } catch (_: Exception) {
                                    }
                                    val status = NativeOtaWatchdog.installRescueApk(mainActivity.applicationContext, file, buildNumber)
                                    // Only the NEEDS_INSTALL_PERMISSION status is passed through
                                    // as a string. Every other returned status is reported as
                                    // true.
                                    if (status == "NEEDS_INSTALL_PERMISSION") {
                                        result.d(status)
                                    } else {
                                        result.d(true)
                                    }
                                } else {
                                    result.a("FILE_NOT_FOUND", "APK file not found at $path", null)
                                }
                            } catch (e: Exception) {
                                result.a("OTA_ERROR", e.message, null)
                            }
                        }
                    }
                    "markBootHealthy" -> {
                        try {
                            NativeOtaWatchdog.markBootHealthy(mainActivity.applicationContext)
                            result.d(true)
                        } catch (e: Exception) {
                            result.a("WATCHDOG_ERROR", e.message, null)
                        }
                    }
                    "getApplianceSetupStatus" -> {
                        // If the device-owner query fails, isDeviceOwner stays false and the
                        // remaining status is still reported.
                        var isDeviceOwner = false
                        try {
                            val dpm = mainActivity.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE) as android.app.admin.DevicePolicyManager
                            isDeviceOwner = dpm.isDeviceOwnerApp(mainActivity.packageName)
                        } catch (_: Exception) {
                        }

                        try {
                            val isDefaultHome = mainActivity.isDefaultHome()
                            val canOverlay = android.provider.Settings.canDrawOverlays(mainActivity)
                            // Below Android O there is no per-app install permission query, so
                            // true is reported without a check.
                            val canInstall = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                mainActivity.packageManager.canRequestPackageInstalls()
                            } else {
                                true
                            }
                            val supportedAbis = android.os.Build.SUPPORTED_ABIS.toList()
                            result.d(mapOf(
                                Pair("isDefaultHome", isDefaultHome),
                                Pair("canDrawOverlays", canOverlay),
                                Pair("isDeviceOwner", isDeviceOwner),
                                Pair("canInstallPackages", canInstall),
                                Pair("supportedAbis", supportedAbis),
                                Pair("isAutoStartReady", isDefaultHome || isDeviceOwner || canOverlay)
                            ))
                        } catch (e: Exception) {
                            result.a("APPLIANCE_STATUS_ERROR", e.message, null)
                        }
                    }
                    "getFreeDiskSpace" -> {
                        try {
                            val path = mainActivity.filesDir.absolutePath
                            // freeSpace is reported in bytes for the partition holding filesDir.
                            val freeSpace = java.io.File(path).freeSpace
                            result.d(freeSpace)
                        } catch (e: Exception) {
                            result.a("STORAGE_ERROR", e.message, null)
                        }
                    }
                    "getTotalDiskSpace" -> {
                        try {
                            val path = mainActivity.filesDir.absolutePath
                            val totalSpace = java.io.File(path).totalSpace
                            result.d(totalSpace)
                        } catch (e: Exception) {
                            result.a("STORAGE_ERROR", e.message, null)
                        }
                    }
                    "getAdbInfo" -> {
                        try {
                            var ip = "Unknown"
                            try {
                                val networkInterfaces = java.net.NetworkInterface.getNetworkInterfaces()
                                // The labelled break stops both loops at the first non-loopback
                                // IPv4 address. Enumeration order decides which one wins, and any
                                // failure leaves "Unknown".
                                outer@ while (networkInterfaces.hasMoreElements()) {
                                    val networkInterface = networkInterfaces.nextElement()
                                    val addresses = networkInterface.inetAddresses
                                    while (addresses.hasMoreElements()) {
                                        val address = addresses.nextElement()
                                        if (!address.isLoopbackAddress && address is java.net.Inet4Address) {
                                            ip = address.hostAddress ?: "Unknown"
                                            break@outer
                                        }
                                    }
                                }
                            } catch (_: Exception) {
                            }

                            // The two property values are returned exactly as getSystemProperty
                            // gives them.
                            val tcpPort = com.brimelin.gv_player.MainActivity.getSystemProperty("service.adb.tcp.port")
                            val tlsPort = com.brimelin.gv_player.MainActivity.getSystemProperty("service.adb.tls.port")

                            result.d(mapOf(
                                Pair("ip", ip),
                                Pair("tcpPort", tcpPort),
                                Pair("tlsPort", tlsPort)
                            ))
                        } catch (e: Exception) {
                            result.a("ADB_INFO_ERROR", e.message, null)
                        }
                    }
                    else -> result.b()
                }
            }
            else -> {
                val plugin = delegate as u1.a_2
                // Each known method name maps to one of the plugin's channel objects. An unknown
                // name gives null, which is reported through result.b().
                val channel = when (method.b) {
                    "setAccelerationSamplingPeriod" -> plugin.k
                    "setMagnetometerSamplingPeriod" -> plugin.n
                    "setUserAccelerometerSamplingPeriod" -> plugin.l
                    "setGyroscopeSamplingPeriod" -> plugin.m
                    "setBarometerSamplingPeriod" -> plugin.o
                    else -> null
                }
                if (channel != null) {
                    // The argument must be an Int, or the cast throws out of i.
                    val samplingPeriodUs = method.c as Int
                    // The new period is stored even when no listener is registered yet.
                    channel.f = samplingPeriodUs
                    // A registered listener is removed and registered again with sensor d and the
                    // new period f. The period can only take effect through re-registration.
                    channel.c?.let { sensorEventListener ->
                        channel.a.unregisterListener(sensorEventListener)
                        channel.a.registerListener(sensorEventListener, channel.d, channel.f)
                    }
                }
                // Known names report result.d(null) whether or not a listener was re-registered.
                if (channel != null) {
                    result.d(null)
                } else {
                    result.b()
                }
            }
        }
    }

    override fun onComplete(it: Task<Any?>) {
        // Tag 0 signals success to the delegate without a value. Other tags pass the task result
        // to c. Both paths send a failure's exception to a.
        when (tag) {
            0 -> {
                if (it.isSuccessful) {
                    (delegate as N_2).b()
                } else {
                    (delegate as N_2).a(it.exception)
                }
            }
            else -> {
                if (it.isSuccessful) {
                    (delegate as N_2).c(it.result)
                } else {
                    (delegate as N_2).a(it.exception)
                }
            }
        }
    }

    /**
     * Whatever the tag, the result is forwarded to the delegate.
     */
    override fun onSuccess(result: Any?) {
        (delegate as r.c).invoke(result)
    }

    override fun then(task: Task<Any?>): Any? {
        return when (tag) {
            // When the result has no document, the pending-writes flag is false. The fourth
            // argument is true here, while the lookup branch below passes false.
            3 -> {
                val documentRef = delegate as R0.n_2
                val document = task.result as X0.k_2?
                val hasPendingWrites = if (document != null) document.c() else false
                R0.p_2(documentRef.b, documentRef.a, document, true, hasPendingWrites)
            }
            4 -> {
                val reference = delegate as d0_2
                val parent = reference.b
                // A new d0_2 is built from the reference's a and parent, and the parent is also
                // passed separately. The task result must be a U.
                h0_2(d0_2(reference.a, parent), task.result as U, parent)
            }
            5 -> {
                val lookup = delegate as q0_2
                val firestore = lookup.b
                if (task.isSuccessful) {
                    val list = task.result as List<X0.k_2>
                    // The lookup expects exactly one document. Any other count is logged and then
                    // a NullPointerException is thrown.
                    if (list.size != 1) {
                        k0.g_2.s("Mismatch in docs returned from document lookup.")
                        throw NullPointerException()
                    }
                    val document = list[0]
                    // A document matching d() is passed through. One matching e() yields null
                    // content. Any other kind is logged with the class name, not the document, and
                    // then throws.
                    if (document.d()) {
                        R0.p_2(firestore, document.a, document, false, false)
                    } else if (document.e()) {
                        R0.p_2(firestore, document.a, null, false, false)
                    } else {
                        k0.g_2.s(
                            "BatchGetDocumentsRequest returned unexpected document type: " +
                                X0.k_2::class.java.canonicalName,
                        )
                        throw NullPointerException()
                    }
                } else {
                    // A failed lookup rethrows the task's exception, and `!!` throws a
                    // NullPointerException if the task has none.
                    throw task.exception!!
                }
            }
            8 -> {
                val transaction = delegate as P_2
                if (task.isSuccessful) {
                    for (document in task.result as List<X0.k_2>) {
                        val version: n_2
                        // Maps each document key to the version first recorded for it during this
                        // transaction.
                        val map = transaction.b
                        if (document.d()) {
                            version = document.c
                        } else if (document.e()) {
                            // A document matching e() is recorded with the constant n_2.b instead
                            // of its own c.
                            version = n_2.b
                        } else {
                            k0.g_2.s("Unexpected document type in transaction: $document")
                            throw NullPointerException()
                        }
                        // A key already in the map is compared against the stored value. A
                        // difference aborts with an ABORTED H_2, and a match leaves the map
                        // unchanged.
                        if (map.containsKey(document.a)) {
                            if (map[document.a] != document.c) {
                                throw H_2("Document version changed between two reads.", G_2.ABORTED)
                            }
                        } else {
                            map[document.a] = version
                        }
                    }
                }
                // The original task is returned for both success and failure. A failed task is
                // passed on here without being thrown.
                task
            }
            else -> {
                val datastore = delegate as c1.j_2
                if (task.isSuccessful) {
                    val response = task.result as m1.m_2
                    // The read time is converted once from the response and reused for every
                    // entry.
                    val readTime = V.a_2.v(response.t())
                    val count = response.w()
                    // The list is presized to count entries. Each entry is converted with the same
                    // readTime taken from the response.
                    ArrayList<Any?>(count).apply {
                        for (i in 0 until count) {
                            add(
                                V.a_2.s(response.v(i), readTime),
                            )
                        }
                    }
                } else {
                    val exception = task.exception
                    // An UNAUTHENTICATED failure calls datastore.c.a() before the exception is
                    // rethrown. Other failures are rethrown directly.
                    if (exception is H_2 && exception.a == G_2.UNAUTHENTICATED) {
                        datastore.c.a()
                    }
                    throw task.exception!!
                }
            }
        }
    }
}
