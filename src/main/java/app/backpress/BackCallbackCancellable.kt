package app.backpress

import app.common.OnBackPressedCallback

class BackCallbackCancellable(
    val dispatcher: OnBackPressedDispatcher,
    val onBackPressedCallback: OnBackPressedCallback
) : Cancellable {
    override fun cancel() {
        dispatcher.onBackPressedCallbacks.remove(onBackPressedCallback)
        // Only the callback whose gesture is in progress gets handleOnBackCancelled(). The slot is
        // then cleared.
        if (dispatcher.inProgressCallback == onBackPressedCallback) {
            onBackPressedCallback.handleOnBackCancelled()
            dispatcher.inProgressCallback = null
        }
        onBackPressedCallback.cancellables.remove(this)
        onBackPressedCallback.enabledChangedCallback?.invoke()
        onBackPressedCallback.enabledChangedCallback = null
    }
}
