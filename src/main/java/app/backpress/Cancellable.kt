/*
 * Handle for one registration; OnBackPressedCallback.remove calls cancel on each handle it holds.
 */
package app.backpress

/** A registration that can be undone. */
interface Cancellable {
    fun cancel()
}
