/*
 * Runnable that adds the window's keep-screen-on flag when enabled is true and clears it
 * otherwise, when it runs. Window flags must be changed on the UI thread.
 */
package com.brimelin.gv_player

import android.app.Activity
import android.view.WindowManager

/** Posted to the UI thread by setKeepScreenOn: adds or clears FLAG_KEEP_SCREEN_ON. */
class KeepScreenOnRunnable(val enabled: Boolean, val activity: Activity) : Runnable {
    override fun run() {
        if (enabled) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
