// Stand-in for androidx's FileProvider: the served one keeps the member that NativeOtaWatchdog
// calls (c) private. c reads the provider's paths XML from the manifest and returns its
// authority (a) and its roots, name to directory (b).
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    class Paths(val a: String) {
        val b = HashMap<String, File>()
    }

    override fun onCreate() = true
    /**
     * In this stub these members answer null or 0 and touch no file. androidx's FileProvider, by
     * contrast, serves name and size, gives MIME types, deletes files, and throws on insert and
     * update.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        fun c(context: Context, authority: String): Paths {
            val pm = context.packageManager
            val info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data")
            val paths = Paths(authority)
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val base = when (parser.name) {
                    "root-path" -> File("/")
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    else -> null
                } ?: continue
                val name = parser.getAttributeValue(null, "name")
                val path = parser.getAttributeValue(null, "path") ?: "."
                paths.b[name] = File(base, path).canonicalFile
            }
            return paths
        }
    }
}
