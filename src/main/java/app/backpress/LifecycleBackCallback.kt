/*
 * Binds an OnBackPressedCallback's registration with the dispatcher to a Lifecycle, which it
 * observes from construction. Each ON_START appends the callback to the dispatcher's list, records
 * a fresh BackCallbackCancellable on the callback, refreshes the enabled callbacks and sends later
 * enabled changes to updateEnabledCallbacks. ON_STOP cancels that registration. ON_DESTROY, like
 * an explicit cancel(), also stops observing and detaches this object from the callback.
 */
package app.backpress

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.common.OnBackPressedCallback

class LifecycleBackCallback(
    val dispatcher: OnBackPressedDispatcher,
    val lifecycle: Lifecycle,
    val onBackPressedCallback: OnBackPressedCallback
) : LifecycleEventObserver, Cancellable {
    var cancellable: BackCallbackCancellable? = null

    init {
        lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            dispatcher.onBackPressedCallbacks.addLast(onBackPressedCallback)
            val cancellable = BackCallbackCancellable(dispatcher, onBackPressedCallback)
            onBackPressedCallback.cancellables.add(cancellable)
            dispatcher.updateEnabledCallbacks()
            onBackPressedCallback.enabledChangedCallback = dispatcher::updateEnabledCallbacks
            this.cancellable = cancellable
        } else if (event == Lifecycle.Event.ON_STOP) {
            cancellable?.cancel()
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            cancel()
        }
    }

    override fun cancel() {
        lifecycle.removeObserver(this)
        onBackPressedCallback.cancellables.remove(this)
        cancellable?.cancel()
        cancellable = null
    }
}
