/*
 * Sends back presses to the enabled callback that was added last, unless a gesture has already
 * fixed the target. onBackStarted picks that target, and onBackPressed delivers to it and clears
 * it. addCallback never puts anything in the deque itself. It attaches a lifecycle-bound
 * registration to the callback and hooks the callback's enabled changes to the recount of
 * hasEnabledCallbacks.
 */
package app.backpress

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.common.OnBackPressedCallback

/**
 * Delivers back presses to the last enabled callback of [onBackPressedCallbacks].
 * [inProgressCallback] is the callback whose back gesture is in progress.
 */
class OnBackPressedDispatcher {
    val onBackPressedCallbacks = ArrayDeque<OnBackPressedCallback>()
    var inProgressCallback: OnBackPressedCallback? = null
    var hasEnabledCallbacks = false

    fun updateEnabledCallbacks() {
        hasEnabledCallbacks = onBackPressedCallbacks.any { it.isEnabled }
    }

    /** Ties [callback] to [owner]'s lifecycle: it gets back presses only while started. */
    fun addCallback(owner: LifecycleOwner, callback: OnBackPressedCallback) {
        val lifecycle = owner.lifecycle
        // A destroyed owner never starts again, so no registration is made.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            return
        }
        callback.cancellables.add(LifecycleBackCallback(this, lifecycle, callback))
        updateEnabledCallbacks()
        callback.enabledChangedCallback = ::updateEnabledCallbacks
    }

    /** A back gesture starts on the last enabled callback. */
    fun onBackStarted() {
        inProgressCallback = onBackPressedCallbacks.lastOrNull { it.isEnabled }
    }

    fun onBackPressed() {
        // A callback fixed by onBackStarted gets the press even if it has been disabled since.
        // Without a gesture, the last enabled callback is looked up now.
        val callback = inProgressCallback ?: onBackPressedCallbacks.lastOrNull { it.isEnabled }
        inProgressCallback = null
        callback?.handleOnBackPressed()
    }
}
