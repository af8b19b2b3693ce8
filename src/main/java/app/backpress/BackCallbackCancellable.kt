package app.backpress

import app.common.OnBackPressedCallback

class BackCallbackCancellable(
    val dispatcher: OnBackPressedDispatcher,
    val onBackPressedCallback: OnBackPressedCallback
) : Cancellable {
    override fun cancel() {
        dispatcher.b_3.remove(onBackPressedCallback)
        // Only the callback held in dispatcher.c gets a(). The slot is then cleared.
        if (dispatcher.c == onBackPressedCallback) {
            onBackPressedCallback.a()
            dispatcher.c = null
        }
        onBackPressedCallback.b.remove(this)
        onBackPressedCallback.c?.invoke()
        onBackPressedCallback.c = null
    }
}
