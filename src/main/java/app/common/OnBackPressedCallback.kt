/*
 * Base for back handlers. The isEnabled setter calls enabledChangedCallback after every
 * assignment, even when the value is unchanged, and this keeps a dispatcher's hasEnabledCallbacks
 * current.
 */
package app.common

import app.backpress.Cancellable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A back handler. Only an enabled callback receives back presses. [cancellables] holds the
 * registrations that [remove] cancels, and [enabledChangedCallback] is run whenever the enabled
 * state changes.
 */
abstract class OnBackPressedCallback(enabled: Boolean) {
    /**
     * remove iterates a snapshot of this copy-on-write list, so a cancel that removes entries
     * during the loop does not disturb the iteration.
     */
    val cancellables = CopyOnWriteArrayList<Cancellable>()
    var enabledChangedCallback: (() -> Unit)? = null

    var isEnabled: Boolean = enabled
        set(value) {
            field = value
            enabledChangedCallback?.invoke()
        }

    /** Called when a back press reaches this callback. */
    abstract fun handleOnBackPressed()

    /** Called when the back gesture in progress on this callback is cancelled. */
    open fun handleOnBackCancelled() {}

    /** Detaches this callback from every dispatcher it was added to. */
    fun remove() {
        cancellables.forEach { it.cancel() }
    }
}
