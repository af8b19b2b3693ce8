/*
 * Tests of the rescue watchdog against a local HTTPS update host serving a manifest and a real
 * signed APK. Both are built once with keytool, aapt and jarsigner and share one key. Two shadows
 * let Android's APK parser read JAR signatures on the JVM, so the installed package can be given
 * the APK's certificate. The tests cover a device-owner install through the job service, the
 * user-confirmed install, a crash loop at launch, the checks that refuse to install, and per-ABI
 * APK choice.
 */
package app.ota

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.app.job.JobParameters
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.content.pm.parsing.result.ParseInput
import android.content.pm.parsing.result.ParseResult
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.provider.Settings
import com.brimelin.gv_player.DeviceAdminReceiver
import com.brimelin.gv_player.MainActivity
import com.brimelin.gv_player.NativeOtaRescueJobService
import com.brimelin.gv_player.OtaInstallReceiver
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.jar.JarFile
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Android's APK parser runs under Robolectric, but its JAR signature check reads the zip through
 * native code that the JVM lacks: the JDK's JAR verifier does that check in its place.
 */
@Implements(className = "android.util.apk.ApkSignatureVerifier", isInAndroidSdk = false)
class ShadowJarSignatureVerifier {
    companion object {
        @JvmStatic
        @Implementation
        fun verifyV1Signature(input: ParseInput, apkPath: String, verifyFull: Boolean): ParseResult<*> = JarFile(apkPath, true).use { jar ->
            val entry = jar.entries().asSequence().first { !it.isDirectory && !it.name.startsWith("META-INF/") }
            // JarFile exposes an entry's certificates only after its data is read to the end. That
            // read also checks the entry's digest against the signature.
            jar.getInputStream(entry).use { it.readBytes() }
            // Each signer certificate's encoded bytes become an Android Signature.
            val signers = entry.certificates.map { Signature(it.encoded) }.toTypedArray()
            val details = SigningDetails(signers, SigningDetails.SignatureSchemeVersion.JAR)
            // The result type is reached by name through reflection, with a null digest map.
            input.success(ReflectionHelpers.callConstructor(
                Class.forName("android.util.apk.ApkSignatureVerifier\$SigningDetailsWithDigests"),
                ReflectionHelpers.ClassParameter(SigningDetails::class.java, details),
                ReflectionHelpers.ClassParameter(Map::class.java, null),
            ))
        }
    }
}

/** Robolectric's SigningInfo keeps its own signers: one made from the parser's details gets theirs. */
@Implements(SigningInfo::class)
class ShadowSigningInfoFromDetails : ShadowSigningInfo() {
    @Implementation
    fun __constructor__(details: SigningDetails) {
        // Copies both the signers and the past certificates, so signingInfo built by the parser
        // reports the APK's certificate.
        setSignatures(details.signatures)
        setPastSigningCertificates(details.pastSigningCertificates)
    }
}

/**
 * The update host is served on this machine: player.example points at 127.0.0.1 through the
 * JVM's hosts file (pom.xml), and only this test trusts the server's certificate. The rescue APK
 * is a real one, linked by aapt and signed by jarsigner with the same key.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowJarSignatureVerifier::class, ShadowSigningInfoFromDetails::class])
class NativeOtaWatchdogTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("gv_native_watchdog", Context.MODE_PRIVATE)
    /**
     * The fixture APK's bytes, served for every non-manifest path.
     */
    private val apkBytes = fixture.resolve("signed.apk").readBytes()
    /**
     * Two lowercase hex digits per byte give a 64-character digest, the manifest's default sha256.
     */
    private val apkSha = MessageDigest.getInstance("SHA-256").digest(apkBytes).joinToString("") { "%02x".format(it) }
    /**
     * Status sent with the manifest; the APK always answers 200.
     */
    private var manifestStatus = 200
    private var manifest = JSONObject()
    /**
     * Request paths in order. They are appended under the list's monitor because handlers run on
     * the server's thread.
     */
    private val hits = ArrayList<String>()
    private lateinit var server: HttpsServer

    /**
     * Replaces the served manifest. The defaults give the fixture digest, an empty pin and a
     * relative universal APK link.
     */
    private fun manifest(build: Int, rescueMin: Int, sha: String = apkSha, pin: String = "", url: String = "download/app.apk") {
        manifest = JSONObject()
            .put("buildNumber", build).put("rescueMinBuildNumber", rescueMin).put("signingCertSha256", pin)
            .put("apks", JSONObject().put("universal", JSONObject().put("url", url).put("sha256", sha)))
    }

    @Before
    fun serveUpdateHost() {
        val keyStore = KeyStore.getInstance("PKCS12")
        // One PKCS12 store is both the server's key and the client's only trust anchor.
        fixture.resolve("ota.p12").inputStream().use { keyStore.load(it, PASSWORD.toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD.toCharArray()) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        val serverSsl = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val clientSsl = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        // Installed as the default for HttpsURLConnection, so the code under test accepts this
        // server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientSsl.socketFactory)
        // Port 443 on loopback, so https links without a port reach this server.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(serverSsl)
        server.createContext("/download/") { exchange ->
            val path = exchange.requestURI.path
            synchronized(hits) { hits.add(path) }
            // Paths ending in version.json get the manifest with manifestStatus; all others get
            // the APK.
            val (status, body) = if (path.endsWith("version.json")) manifestStatus to manifest.toString().toByteArray() else 200 to apkBytes
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Default manifest: build 5 and rescue minimum 5, which matches the APK's versionCode.
        manifest(5, 5)
    }

    @After
    fun stopUpdateHost() {
        server.stop(0)
        // Clears the static in-progress flag so one test cannot block the next test's check.
        NativeOtaWatchdog.checkInProgress.set(false)
    }

    private fun installedSignedAsArchive() {
        // Parses the fixture APK and gives its signing info to this app's package, so the
        // installed certificate is the APK's signer.
        val archive = context.packageManager.getPackageArchiveInfo(fixture.resolve("signed.apk").path, PackageManager.GET_SIGNING_CERTIFICATES)!!
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = archive.signingInfo
    }

    /**
     * The installed certificate's hash as the watchdog computes it, used as a pin that matches.
     */
    private fun certSha(): String = NativeOtaWatchdog.run { installedSigningCertHash(context)!! }

    private fun downloaded() = File(context.cacheDir, "rescue_update.apk")

    /**
     * Pops the next started activity, so each call sees only starts since the last one.
     */
    private fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun rescueJobInstallsThroughADeviceOwnerSession() {
        installedSignedAsArchive()
        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        shadowOf(dpm).setDeviceOwner(ComponentName(context, DeviceAdminReceiver::class.java))
        val installer = context.packageManager.packageInstaller
        // Stores the boot count, starts the job and polls up to 30 s for jobFinished. It returns
        // the number of installer sessions, which grows by one per install.
        fun runJob(unhealthyBoots: Int): Int {
            prefs.edit().putInt("consecutive_unhealthy_boots", unhealthyBoots).commit()
            val service = Robolectric.buildService(NativeOtaRescueJobService::class.java).create().get()
            // Job id 3101 with empty extras; the service only passes params back to jobFinished.
            val params = JobParameters(null, null, 3101, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
            assertTrue(service.onStartJob(params))
            val deadline = System.currentTimeMillis() + 30_000
            while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertTrue(shadowOf(service).isJobFinished)
            return installer.allSessions.size
        }
        // Robolectric's commit reports at once, with no status; the test then reports the outcome
        // as the installer does, filling its status into the committed PendingIntent.
        fun installerReports(status: Int) {
            // The newest session is the one just committed, and the test expects its PendingIntent
            // under the session id. FLAG_NO_CREATE yields it only if it already exists.
            val session = installer.allSessions.maxBy { it.sessionId }
            val statusIntent = Intent(context, OtaInstallReceiver::class.java).setAction("com.brimelin.gv_player.OTA_INSTALL_STATUS")
            PendingIntent.getBroadcast(context, session.sessionId, statusIntent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
                .send(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status))
            // Idles the main looper so the broadcast reaches OtaInstallReceiver.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Build 5 with rescue minimum 0: two unhealthy boots open no session, and three open one.
        manifest(5, 0, pin = certSha())
        assertEquals("a newer build alone is no rescue", 0, runJob(2))
        assertEquals("but a crash loop is", 1, runJob(3))
        installerReports(PackageInstaller.STATUS_SUCCESS)
        // Discards the activity started by that success so later assertions see only new starts.
        nextStarted()

        // With rescue minimum 5 a rescue needs no crash loop, so a second session opens at boot
        // count 0.
        manifest(5, 5, pin = certSha())
        assertEquals(2, runJob(0))
        // The key is removed before the success report, so reading 5 afterwards shows the receiver
        // wrote it.
        prefs.edit().remove("last_installed_build").commit()
        installerReports(PackageInstaller.STATUS_SUCCESS)
        assertEquals(5, prefs.getInt("last_installed_build", -1))
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun withoutDeviceOwnerTheUserConfirmsTheInstall() {
        installedSignedAsArchive()
        // Without install permission the check only opens the unknown-sources settings screen.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        NativeOtaWatchdog.runRescueCheck(context, false)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted()!!.action)

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // With permission the APK is downloaded to the cache file and opened by ACTION_VIEW on the
        // file provider's content URI.
        NativeOtaWatchdog.runRescueCheck(context, false)
        val view = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.brimelin.gv_player.fileprovider/apk/rescue_update.apk", view.data.toString())
        assertTrue(downloaded().readBytes().contentEquals(apkBytes))

        // The manifest may link the APK by a plain http address.
        val plain = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        plain.createContext("/") { it.sendResponseHeaders(200, apkBytes.size.toLong()); it.responseBody.use { out -> out.write(apkBytes) } }
        plain.start()
        try {
            manifest(5, 5, url = "http://player.example:${plain.address.port}/app.apk")
            NativeOtaWatchdog.runRescueCheck(context, false)
            assertEquals(Intent.ACTION_VIEW, nextStarted()?.action)
        } finally {
            plain.stop(0)
        }
    }

    @Test
    fun crashLoopAtLaunchRescuesWithANewerBuild() {
        installedSignedAsArchive()
        // Build 5 with rescue minimum 0 and no crash loop: only the manifest is fetched.
        manifest(5, 0)
        NativeOtaWatchdog.runRescueCheck(context, false)
        assertEquals("no rescue needed", listOf("/download/version.json"), hits)

        // With two unhealthy boots stored, setting up MainActivity must lead to a rescue on
        // another thread, so the test polls for the view intent.
        prefs.edit().putInt("consecutive_unhealthy_boots", 2).commit()
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val deadline = System.currentTimeMillis() + 30_000
        var started: Intent? = null
        while (started == null && System.currentTimeMillis() < deadline) { Thread.sleep(50); started = nextStarted() }
        assertEquals(Intent.ACTION_VIEW, started?.action)
    }

    @Test
    fun checksThatFailInstallNothing() {
        installedSignedAsArchive()
        fun installsNothing(why: String) {
            hits.clear()
            NativeOtaWatchdog.runRescueCheck(context, false)
            assertNull(why, nextStarted())
            assertFalse(why, downloaded().exists())
        }
        // The build that last failed is skipped after fetching only the manifest.
        prefs.edit().putInt("last_failed_install_build", 5).commit()
        installsNothing("the build that last failed")
        assertEquals(listOf("/download/version.json"), hits)
        // Clears the failure mark so the later cases reach the download.
        prefs.edit().clear().commit()

        // A wrong digest: the manifest and the APK are both fetched, 2 hits, but nothing is kept
        // or opened.
        manifest(5, 5, sha = "0".repeat(64))
        installsNothing("SHA-256 mismatch")
        assertEquals(2, hits.size)
        // A pin that cannot match the installed certificate stops the install.
        manifest(5, 5, pin = "0".repeat(64))
        installsNothing("certificate pin mismatch")
        manifest(5, 5)
        // With no readable installed certificate the install is also refused.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = null
        installsNothing("installed certificate unreadable")

        // Status 500 on the manifest stops after that single request.
        manifestStatus = 500
        installsNothing("manifest HTTP 500")
        assertEquals(1, hits.size)

        // With a check already marked running, no request is made at all.
        NativeOtaWatchdog.checkInProgress.set(true)
        installsNothing("a check already running")
        assertTrue(hits.isEmpty())
    }

    @Test
    fun apkEntryFollowsTheDeviceAbis() {
        // Only arm32 and universal entries are offered.
        val apks = JSONObject().put("arm32", JSONObject().put("url", "32")).put("universal", JSONObject().put("url", "u"))
        fun chosen(vararg abis: String): String? {
            // SUPPORTED_ABIS is static and final, so it is set through reflection and restored in
            // finally.
            ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf(*abis))
            return NativeOtaWatchdog.selectApkForAbi(apks)?.optString("url")
        }
        val deviceAbis = Build.SUPPORTED_ABIS
        try {
            // An arm64 device that also lists armeabi-v7a gets the arm32 entry before universal.
            assertEquals("32", chosen("arm64-v8a", "armeabi-v7a"))
            assertEquals("u", chosen("x86_64"))
            apks.remove("universal")
            // With no match and no universal entry, x86_64 still gets arm32, and an empty object
            // gives null.
            assertEquals("32", chosen("x86_64"))
            apks.remove("arm32")
            assertNull(chosen("arm64-v8a"))
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", deviceAbis)
        }
    }

    companion object {
        private const val PASSWORD = "rescue-test"

        /** The server's key, also the APK's signing key, and the signed APK, made once. */
        private val fixture: File by lazy {
            val dir = Files.createTempDirectory("ota").toFile()
            fun run(vararg command: String) {
                val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
                val output = process.inputStream.bufferedReader().readText()
                // Fails with the tool's merged output when it exits non-zero.
                check(process.waitFor() == 0) { "${command.first()} failed: $output" }
            }
            val bin = File(System.getProperty("java.home"), "bin")
            // A 30-day RSA key whose certificate names the update host, with a matching SAN, so
            // TLS hostname checks pass.
            run("$bin/keytool", "-genkeypair", "-alias", "ota", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=player.example", "-ext", "SAN=dns:player.example", "-keystore", "ota.p12",
                "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
            // A code-less manifest with versionCode 5, the build number the manifests offer.
            dir.resolve("AndroidManifest.xml").writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.brimelin.gv_player"
                   android:versionCode="5"><uses-sdk android:minSdkVersion="21" android:targetSdkVersion="28"/>
                   <application android:hasCode="false"/></manifest>"""
            )
            // aapt links against the framework resources at a fixed system path and must be on the
            // PATH.
            run("aapt", "package", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "unsigned.apk")
            // Signed with the server's own key, so the TLS certificate and the APK signer are the
            // same.
            run("$bin/jarsigner", "-keystore", "ota.p12", "-storepass", PASSWORD, "-signedjar", "signed.apk", "unsigned.apk", "ota")
            dir
        }
    }
}
