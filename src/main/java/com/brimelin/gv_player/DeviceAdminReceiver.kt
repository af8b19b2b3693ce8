/*
 * Shows a short toast when this app's device-admin component is enabled or disabled, after the
 * base receiver has handled the event.
 */
package com.brimelin.gv_player

import android.content.Context
import android.content.Intent
import android.widget.Toast

class DeviceAdminReceiver : android.app.admin.DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        Toast.makeText(context, "Acme Player Kiosk Mode Enabled", Toast.LENGTH_SHORT).show()
    }

    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        Toast.makeText(context, "Acme Player Kiosk Mode Disabled", Toast.LENGTH_SHORT).show()
    }
}
