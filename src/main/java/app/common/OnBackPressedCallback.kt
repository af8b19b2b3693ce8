package app.common

import app.backpress.Cancellable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A back handler. Only an enabled callback receives back presses. [b] holds the registrations
 * that [remove] cancels, and [c] is run whenever the enabled state changes.
 */
abstract class OnBackPressedCallback(enabled: Boolean) {
    val b = CopyOnWriteArrayList<Cancellable>()
    var c: (() -> Unit)? = null

    var isEnabled: Boolean = enabled
        set(value) {
            field = value
            c?.invoke()
        }

    /** Called when a back press reaches this callback. */
    abstract fun handleOnBackPressed()

    /** Called when the back gesture in progress on this callback is cancelled. */
    open fun a() {}

    /** Detaches this callback from every dispatcher it was added to. */
    fun remove() {
        b.forEach { it.cancel() }
    }
}
