/*
 * Builds PackageInfoFlags with no bits set, asking getPackageInfo for no extra data.
 */
package packageinfo

import android.content.pm.PackageManager

object PackageFlags {
    /** The flags of a plain getPackageInfo (API 33+). */
    fun defaultFlags(): PackageManager.PackageInfoFlags = PackageManager.PackageInfoFlags.of(0)
}
