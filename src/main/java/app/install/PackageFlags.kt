/*
 * Reads EXTRA_INTENT through the class-typed getParcelableExtra and yields null when it is absent.
 */
package app.install

import android.content.Intent

object PackageFlags {
    /** The typed read of EXTRA_INTENT (API 33+). */
    fun getExtraIntent(intent: Intent): Intent? =
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
}
