package app.backpress

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.common.OnBackPressedCallback

/**
 * Delivers back presses to the last enabled callback of [b_3]. [c] is the callback whose back
 * gesture is in progress.
 */
class OnBackPressedDispatcher {
    val b_3 = ArrayDeque<OnBackPressedCallback>()
    var c: OnBackPressedCallback? = null
    var hasEnabledCallbacks = false

    fun updateEnabledCallbacks() {
        hasEnabledCallbacks = b_3.any { it.isEnabled }
    }

    /** Ties [callback] to [owner]'s lifecycle: it gets back presses only while started. */
    fun addCallback(owner: LifecycleOwner, callback: OnBackPressedCallback) {
        val lifecycle = owner.lifecycle
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            return
        }
        callback.b.add(LifecycleBackCallback(this, lifecycle, callback))
        updateEnabledCallbacks()
        callback.c = ::updateEnabledCallbacks
    }

    /** A back gesture starts on the last enabled callback. */
    fun onBackStarted() {
        c = b_3.lastOrNull { it.isEnabled }
    }

    fun onBackPressed() {
        val callback = c ?: b_3.lastOrNull { it.isEnabled }
        c = null
        callback?.handleOnBackPressed()
    }
}
