/*
 * Asks whether the home role exists on the device before asking whether this app holds it; both
 * must be true.
 */
package app.role

import android.app.role.RoleManager

object RoleHelper {
    /** True when this app holds the home role (Android 10+). */
    fun isHomeRoleHeld(roleManager: RoleManager): Boolean =
        roleManager.isRoleAvailable(RoleManager.ROLE_HOME) && roleManager.isRoleHeld(RoleManager.ROLE_HOME)
}
