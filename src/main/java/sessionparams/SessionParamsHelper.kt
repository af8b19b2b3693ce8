/*
 * Sets USER_ACTION_NOT_REQUIRED on the given params in place. This must happen before a session is
 * created from them.
 */
package sessionparams

import android.content.pm.PackageInstaller

object SessionParamsHelper {
    /** A device-owner session installs without asking the user (API 31+). */
    fun configureForApi31(params: PackageInstaller.SessionParams) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
    }
}
