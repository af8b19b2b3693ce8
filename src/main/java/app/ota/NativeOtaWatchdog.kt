/*
 * Decides from a remote JSON manifest whether the installed app needs a rescue build. When it
 * does, it downloads the APK for the device ABI, checks the file's SHA-256 and signing
 * certificate, and installs it. runRescueCheck drives the whole path in order: storage guard,
 * manifest fetch, version comparison, ABI selection, download, hash check, certificate checks,
 * then installRescueApk. installRescueApk commits a silent PackageInstaller session when the app
 * is device owner, and otherwise opens the unknown-sources settings or an APK viewer. The
 * checkInProgress flag is the only state shared between runs. markBootHealthy and
 * scheduleRescueJob are separate entry points; markBootHealthy writes to the same
 * SharedPreferences file that runRescueCheck reads.
 */
package app.ota

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.brimelin.gv_player.NativeOtaRescueJobService
import com.brimelin.gv_player.OtaInstallReceiver
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import packageinfo.PackageFlags
import sessionparams.SessionParamsHelper

/**
 * Native Android rescue-update watchdog.
 *
 *   1. Fetches `version.json` and decides whether a rescue update is required
 *      (`rescueMinBuildNumber` above the installed versionCode, or a crash loop with a newer `buildNumber`).
 *   2. Downloads the ABI-matched APK to a private cache file and verifies its SHA-256 hash.
 *   3. Verifies the APK signing certificate against the installed app via [archiveSigningCertHash] +
 *      [installedSigningCertHash] and, when present, against the manifest's `signingCertSha256` pin.
 *   4. Installs silently via Device-Owner `PackageInstaller.Session.commit()`.
 *      Device-owner unavailable → unknown-sources settings screen or an APK VIEW intent.
 *
 * `version.json` carries: buildNumber, rescueMinBuildNumber, signingCertSha256 and the APK URLs/hashes.
 */
object NativeOtaWatchdog {

    private const val TAG = "GVNativeOtaWatchdog"

    private const val MANIFEST_URL =
        "https://player.example/download/version.json"

    // Skip the rescue check when free storage is below 150 MB.
    private const val REQUIRED_FREE_BYTES_FOR_DOWNLOAD: Long = 150L * 1024 * 1024

    // Prevents concurrent duplicate rescue checks.
    val checkInProgress = AtomicBoolean(false)

    /**
     * Entry point: performs one complete rescue check + conditional download+install.
     *
     * Concurrent calls are skipped via the [checkInProgress] guard.
     */
    fun runRescueCheck(context: Context, forceRescue: Boolean) {
        // The atomic false-to-true swap lets only one caller enter. A losing caller returns here,
        // before the try, so it never resets the flag the winning caller owns. The finally block
        // releases the flag on every exit inside the try, including the early returns.
        if (!checkInProgress.compareAndSet(false, true)) {
            Log.i(TAG, "Rescue update check already in progress; skipping duplicate trigger.")
            return
        }
        val ctx = context.applicationContext
        // This is declared outside the try so the catch block can remove a partly written
        // download. It stays null when the failure happens before the file path is chosen.
        var tempApkFileForCleanup: File? = null
        try {
            // ── Guard: skip if free storage is critically low ────────────────────────────────
            val freeBytes = ctx.filesDir.freeSpace
            // The threshold is 150 * 1024 * 1024 = 157,286,400 bytes. For example, a device with
            // 100 MB free returns here before any network access.
            if (freeBytes < REQUIRED_FREE_BYTES_FOR_DOWNLOAD) {
                Log.w(TAG, "Insufficient free space ($freeBytes bytes < $REQUIRED_FREE_BYTES_FOR_DOWNLOAD); skipping rescue check.")
                return
            }

            // ── Fetch manifest ────────────────────────────────────────────────────────
            val manifestJson = fetchManifest() ?: return
            // A malformed body makes JSONObject throw, which reaches the catch below. Missing keys
            // fall back to 0, so an absent rescueMinBuildNumber disables that trigger entirely.
            val manifest = JSONObject(manifestJson)
            val remoteBuildNumber = manifest.optInt("buildNumber", 0)
            val rescueMinBuildNumber = manifest.optInt("rescueMinBuildNumber", 0)
            // The pin is trimmed and lowercased so it compares directly with the lowercase hex
            // from sha256Hex. When the pin is absent it is empty, and the pin check further down
            // is skipped.
            val signingCertSha256 = manifest.optString("signingCertSha256", "")
                .trim().lowercase()

            // ── Compare versions ──────────────────────────────────────────────────────
            val installedVersionCode = getInstalledVersionCode(ctx)
            // Worked cases: installed 120 and rescueMin 125 means a rescue is required whatever
            // forceRescue is. With rescueMin 0, remote 130 and forceRescue true, it is also
            // required. With forceRescue false and rescueMin at or below 120, nothing happens. The
            // Int values widen to Long for these comparisons.
            val rescueRequired =
                (rescueMinBuildNumber > 0 && rescueMinBuildNumber > installedVersionCode) ||
                    (forceRescue && remoteBuildNumber > installedVersionCode)
            if (!rescueRequired) {
                Log.i(
                    TAG,
                    "No rescue update required (current=$installedVersionCode, remote=$remoteBuildNumber, rescueMin=$rescueMinBuildNumber, crashLoop=$forceRescue)."
                )
                return
            }

            // ── Skip if the build number is missing or this exact build already failed to install ──
            val prefs = ctx.getSharedPreferences("gv_native_watchdog", Context.MODE_PRIVATE)
            val lastFailedInstallBuild = prefs.getInt("last_failed_install_build", -1)
            // A non-positive remote build is never installed, even when rescueMin demands a
            // rescue. A build equal to the stored failed build is not retried. The default of -1
            // can never match a positive build number.
            if (remoteBuildNumber <= 0 || remoteBuildNumber == lastFailedInstallBuild) {
                Log.w(TAG, "Skipping rescue build $remoteBuildNumber (matches last_failed_install_build=$lastFailedInstallBuild).")
                return
            }

            // ── Select APK entry for this device's primary ABI ───────────────────────
            val apksObj = manifest.optJSONObject("apks") ?: return
            // If no ABI, universal or fallback entry exists, the check ends silently.
            val apkEntry = selectApkForAbi(apksObj) ?: return
            var apkUrl = apkEntry.optString("url", "").trim()
            val apkSha256 = apkEntry.optString("sha256", "").trim().lowercase()

            // A SHA-256 digest is 32 bytes, which is 64 hex characters. Any other length means the
            // entry is unusable.
            if (apkUrl.isEmpty() || apkSha256.length != 64) {
                Log.w(TAG, "Rescue manifest APK entry missing valid URL or SHA-256.")
                return
            }

            // A relative URL is resolved against the fixed https base. For example, "apk/r.apk"
            // first gains a leading slash, becoming "/apk/r.apk", and is then appended to the
            // base.
            if (!apkUrl.startsWith("http://") && !apkUrl.startsWith("https://")) {
                val base = "https://player.example"
                if (!apkUrl.startsWith("/")) {
                    apkUrl = "/$apkUrl"
                }
                apkUrl = "$base$apkUrl"
            }

            // ── Download APK ─────────────────────────────────────────────────────────
            val tempApkFile = File(ctx.cacheDir, "rescue_update.apk")
            tempApkFileForCleanup = tempApkFile
            // The download always goes to the same cache file name, so a leftover from an earlier
            // run is removed before writing.
            if (tempApkFile.exists()) {
                tempApkFile.delete()
            }

            // downloadApk returns null on a non-200 response. Exceptions thrown during the
            // download reach the catch, which also deletes the file.
            val actualSha256 = downloadApk(tempApkFile, apkUrl) ?: run {
                tempApkFile.delete()
                return
            }

            // ── Verify SHA-256 hash ───────────────────────────────────────────────────
            if (actualSha256 != apkSha256) {
                Log.e(TAG, "Rescue APK SHA-256 mismatch! expected=$apkSha256 actual=$actualSha256")
                tempApkFile.delete()
                return
            }

            // ── Verify APK signing certificate ────────────────────────────────────────
            val installedCertSha = installedSigningCertHash(ctx)
            val archiveCertSha = archiveSigningCertHash(ctx, tempApkFile.absolutePath)
            // A null on either side counts as a mismatch, so an APK whose certificate cannot be
            // read is never installed. Both hashes come from the same signer-selection rules.
            if (installedCertSha == null || archiveCertSha == null || archiveCertSha != installedCertSha) {
                Log.e(
                    TAG,
                    "Rescue APK signing certificate mismatch vs installed app! installed=$installedCertSha archive=$archiveCertSha"
                )
                tempApkFile.delete()
                return
            }
            // The pin is enforced only when it is exactly 64 characters. Empty or shorter values
            // leave only the installed-app comparison above.
            if (signingCertSha256.length == 64 && archiveCertSha != signingCertSha256) {
                Log.e(
                    TAG,
                    "Rescue APK signing certificate mismatch vs manifest pin! manifest=$signingCertSha256 archive=$archiveCertSha"
                )
                tempApkFile.delete()
                return
            }

            // ── Install via silent Device-Owner OR launch Confirmation Intent ────────────
            val commitResult =
                installRescueApk(ctx, tempApkFile, remoteBuildNumber)
            // The result is "COMMITTED", "NEEDS_INSTALL_PERMISSION" or "VIEW_LAUNCHED". For a
            // commit, the real install outcome arrives later at OtaInstallReceiver. The APK file
            // is kept on this path because the VIEW fallback passes it to another app by content
            // URI.
            Log.i(TAG, "Rescue update commit status for build $remoteBuildNumber: $commitResult")
        } catch (e: Exception) {
            // This catches network, JSON, IO and installer exceptions. Only the message is logged,
            // and the temporary APK is removed if it exists.
            Log.e(TAG, "Native rescue update check failed: ${e.message}")
            tempApkFileForCleanup?.takeIf { it.exists() }?.delete()
        } finally {
            checkInProgress.set(false)
        }
    }

    /**
     * Returns a status string rather than the install result. Only the device-owner branch
     * actually starts an installation; the other two branches hand control to the user through an
     * activity.
     */
    fun installRescueApk(context: Context, apkFile: File, targetBuildNumber: Int): String {
        val ctx = context.applicationContext
        // A missing service yields null and skips straight to the non-owner fallbacks.
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager

        if (dpm != null) {
            // Any failure while asking about device ownership is treated as not owning the device.
            val isDeviceOwner = try {
                dpm.isDeviceOwnerApp(ctx.packageName)
            } catch (e: Exception) { false }

            if (isDeviceOwner) {
                val installer = ctx.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        SessionParamsHelper.configureForApi31(this)
                    }
                    // Enable OS-level rollback where the firmware supports it; best-effort.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // The rollback setter is looked up by reflection. A missing method or
                        // denied access is only logged at debug level, and the session is still
                        // created.
                        runCatching {
                            val m = this.javaClass.getMethod("setEnableRollback", Boolean::class.javaPrimitiveType)
                            m.invoke(this, true)
                        }.onFailure { t ->
                            Log.d(TAG, "OS setEnableRollback unavailable on this firmware: ${t.javaClass.simpleName}")
                        }
                    }
                }

                // The session ID is also used as the PendingIntent request code below, so each
                // session gets its own PendingIntent.
                val sessionId = installer.createSession(params)
                val session = installer.openSession(sessionId)

                // use closes the session after commit or on an exception. The nested use blocks
                // close the file stream and the session write stream.
                session.use { activeSession ->
                    apkFile.inputStream().use { input ->
                        activeSession.openWrite("package", 0, apkFile.length()).use { out ->
                            input.copyTo(out)
                            // fsync forces the written bytes to storage before the stream closes
                            // and commit is called.
                            activeSession.fsync(out)
                        }
                    }

                    val intent = Intent(ctx, OtaInstallReceiver::class.java).apply {
                        action = "com.brimelin.gv_player.OTA_INSTALL_STATUS"
                        // The receiver gets the target build number with the status broadcast,
                        // tying the result to this rescue build.
                        putExtra("gv_target_build", targetBuildNumber)
                    }
                    val pIntent = PendingIntent.getBroadcast(
                        ctx,
                        sessionId,
                        intent,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // The installer adds status extras to the broadcast intent, which
                            // needs a mutable PendingIntent on API 31 and above.
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                        } else {
                            PendingIntent.FLAG_UPDATE_CURRENT
                        },
                    )

                    // commit returns immediately; success or failure is delivered asynchronously
                    // through the intent sender.
                    activeSession.commit(pIntent.intentSender)
                }
                Log.i(TAG, "Committed Device-Owner PackageInstaller session (targetBuild=$targetBuildNumber).")
                return "COMMITTED"
            }
        }

        // Fallback: Direct Intent action VIEW for direct APK install confirmation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !ctx.packageManager.canRequestPackageInstalls()) {
            // On API 26 and above without install permission, the settings page for this package
            // opens and nothing is installed. A later run downloads the APK again, because the
            // cache file is deleted before each download.
            val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${ctx.packageName}")
                // NEW_TASK is required because the activity is started from the application
                // context, not from an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(settingsIntent)
            return "NEEDS_INSTALL_PERMISSION"
        }

        // A FileProvider must be declared with this authority for the URI lookup to succeed;
        // otherwise an exception reaches runRescueCheck's catch.
        val authority = "${ctx.packageName}.fileprovider"
        val uri = getSimpleFileProviderUri(ctx, authority, apkFile)
        
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the receiving installer open the content URI without access to
            // the app's private cache.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        ctx.startActivity(viewIntent)
        return "VIEW_LAUNCHED"
    }

    // Builds a content:// URI for the file from the most specific configured FileProvider root.
    private fun getSimpleFileProviderUri(context: Context, authority: String, file: File): Uri {
        val provider = FileProvider.c(context, authority)
        val path = try {
            // The canonical path resolves symlinks and ".." segments before the prefix matching
            // below.
            file.canonicalPath
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to resolve canonical path for $file")
        }
        var mostSpecific: Map.Entry<String, File>? = null
        for (root in provider.b.entries) {
            val rootPath = root.value.path
            // The longest matching prefix wins. For example, with entry paths /x/cache and
            // /x/cache/upd, the file /x/cache/upd/a.apk matches the second.
            if (path.startsWith(rootPath) && (mostSpecific == null || rootPath.length > mostSpecific.value.path.length)) {
                mostSpecific = root
            }
        }
        if (mostSpecific == null) {
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }
        val mostSpecificPath = mostSpecific.value.path
        // The root and its separator are stripped. For example, root /x/cache and path
        // /x/cache/rescue_update.apk give "rescue_update.apk".
        val fileName = if (mostSpecificPath.endsWith("/")) {
            path.substring(mostSpecificPath.length)
        } else {
            path.substring(mostSpecificPath.length + 1)
        }
        // The key is fully encoded, but the file name keeps "/" unencoded so nested directories
        // remain separate URI path segments.
        val encodedPath = Uri.encode(mostSpecific.key) + "/" + Uri.encode(fileName, "/")
        return Uri.Builder()
            .scheme("content")
            .authority(provider.a)
            .encodedPath(encodedPath)
            .build()
    }

    // ── Helpers ───────────────────────────────────────────────────────────────────

    fun fetchManifest(): String? {
        // The cast works because the manifest constant is an https URL. Both timeouts are 15
        // seconds, and the no-cache settings request a fresh manifest every time.
        val connection = (URL(MANIFEST_URL).openConnection() as HttpsURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
        }
        return try {
            // A non-200 response returns null; the finally block still disconnects.
            if (connection.responseCode != 200) {
                Log.w(TAG, "Manifest fetch HTTP ${connection.responseCode}")
                return null
            }
            // The whole body is read into memory as one string for JSONObject.
            BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    fun downloadApk(dest: File, urlStr: String): String? {
        // This cast accepts both http and https URLs. The read timeout is longer than the
        // manifest's because APKs are large.
        val connection = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 60_000
            useCaches = false
        }
        return try {
            if (connection.responseCode != 200) {
                Log.w(TAG, "APK download HTTP ${connection.responseCode} for $urlStr")
                return null
            }
            val digest = MessageDigest.getInstance("SHA-256")
            connection.inputStream.use { input ->
                FileOutputStream(dest).use { output ->
                    val buffer = ByteArray(16 * 1024)
                    var bytes: Int
                    // read returns -1 at end of stream, ending the loop. The digest is updated
                    // with exactly the bytes written, so the hash matches the file on disk.
                    while (input.read(buffer).also { bytes = it } > 0) {
                        output.write(buffer, 0, bytes)
                        digest.update(buffer, 0, bytes)
                    }
                    // Syncing before close makes sure the file is fully on storage before it is
                    // parsed for certificates and installed.
                    output.fd.sync()
                }
            }
            // Each byte becomes two lowercase hex digits, for example -1 becomes "ff", giving 64
            // characters in total.
            digest.digest().joinToString("") { "%02x".format(it) }
        } finally {
            connection.disconnect()
        }
    }

    fun selectApkForAbi(apks: JSONObject): JSONObject? {
        // SUPPORTED_ABIS is in preference order, and the first ABI with a manifest entry wins. For
        // example, on an arm64 device whose manifest has only "arm32", the second iteration
        // returns that entry.
        val supportedAbis = Build.SUPPORTED_ABIS
        for (abi in supportedAbis) {
            when (abi.lowercase()) {
                "arm64-v8a" -> {
                    val arm64 = apks.optJSONObject("arm64")
                    if (arm64 != null) return arm64
                }
                "armeabi-v7a" -> {
                    val arm32 = apks.optJSONObject("arm32")
                    if (arm32 != null) return arm32
                }
            }
        }
        // This runs for ABIs matched by neither branch, such as x86, or when preferred entries are
        // missing. It returns null only when none of the three keys exist.
        return apks.optJSONObject("universal")
            ?: apks.optJSONObject("arm64")
            ?: apks.optJSONObject("arm32")
    }

    fun archiveSigningCertHash(context: Context, archivePath: String): String? {
        return try {
            val pm = context.packageManager
            val certs: ByteArray? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pkgInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageArchiveInfo(
                        archivePath,
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
                    )
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNING_CERTIFICATES)
                }
                val signingInfo = pkgInfo?.signingInfo
                // With several signers the content signers are used; otherwise the certificate
                // history is used. installedSigningCertHash applies the same rule, so both hashes
                // come from the same position.
                val cert = when {
                    signingInfo == null -> null
                    signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners
                    else -> signingInfo.signingCertificateHistory
                }
                // Only the first certificate is hashed. The encoded bytes of the Signature are
                // what sha256Hex digests.
                cert?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES)
                    ?.signatures?.firstOrNull()?.toByteArray()
            }
            // No readable certificate gives null, which runRescueCheck treats as a mismatch.
            certs?.sha256Hex()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to inspect archive signing cert: ${e.message}")
            null
        }
    }

    fun installedSigningCertHash(context: Context): String? {
        return try {
            val pm = context.packageManager
            val certs: ByteArray? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pkgInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(
                        context.packageName,
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
                    )
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                }
                // getPackageInfo throws rather than returning null for a missing package, so no
                // null check is needed here; the catch handles it.
                val signingInfo = pkgInfo.signingInfo
                val cert = when {
                    signingInfo == null -> null
                    signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners
                    else -> signingInfo.signingCertificateHistory
                }
                cert?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                    .signatures?.firstOrNull()?.toByteArray()
            }
            certs?.sha256Hex()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read installed signing cert: ${e.message}")
            null
        }
    }

    fun getInstalledVersionCode(context: Context): Long {
        return try {
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(context.packageName, PackageFlags.defaultFlags())
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // On API 28 and above, longVersionCode is used, which includes the major version in
            // its high bits. Older releases widen the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        } catch (e: Exception) {
            Log.w(TAG, "Could not determine installed versionCode: ${e.message}")
            // A result of 0 makes any positive rescueMinBuildNumber or remote build count as
            // newer.
            0L
        }
    }

    fun ByteArray.sha256Hex(): String {
        // Returns a lowercase 64-character hex string, for example a byte of 0x0a becomes "0a".
        // This is the same form the manifest values are normalised to.
        val digest = MessageDigest.getInstance("SHA-256").digest(this)
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Marks the current boot as healthy: resets the unhealthy-boot counter, records the installed
     * versionCode and clears the last OTA error in the `gv_native_watchdog` SharedPreferences.
     */
    fun markBootHealthy(context: Context) {
        val ctx = context.applicationContext
        val prefs = ctx.getSharedPreferences("gv_native_watchdog", Context.MODE_PRIVATE)
        // apply writes asynchronously, so the reset may not be on disk yet when this method
        // returns.
        prefs.edit()
            .putInt("consecutive_unhealthy_boots", 0)
            .putLong("last_healthy_version_code", getInstalledVersionCode(ctx))
            .remove("last_ota_error")
            .apply()
        // The version code is looked up a second time just for this log line.
        Log.i(TAG, "Boot marked healthy (versionCode=${getInstalledVersionCode(ctx)}).")
    }

    /** Helper to schedule the background rescue check job. */
    fun scheduleRescueJob(context: Context) {
        try {
            val ctx = context.applicationContext
            // A missing scheduler service makes this a silent no-op.
            val jobScheduler = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
            val componentName = ComponentName(ctx, NativeOtaRescueJobService::class.java)
            // The fixed job ID means scheduling again replaces the existing job rather than adding
            // another. The period is 12 h = 43,200,000 ms, and any network type is accepted.
            val jobInfo = JobInfo.Builder(3101, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(12 * 60 * 60 * 1000L) // Run every 12 hours
                .setPersisted(true)
                .build()
            jobScheduler.schedule(jobInfo)
        } catch (e: Exception) {
            // Scheduling failures, such as a persisted job without the boot permission, are only
            // logged, and no job is registered.
            Log.w(TAG, "Failed to schedule NativeOtaRescueJobService: ${e.message}")
        }
    }
}
