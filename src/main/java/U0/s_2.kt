package U0

import android.app.Activity
import android.view.WindowManager

/** Posted to the UI thread by setKeepScreenOn: adds or clears FLAG_KEEP_SCREEN_ON. */
class s_2(val enabled: Boolean, val activity: Activity) : Runnable {
    override fun run() {
        if (enabled) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
