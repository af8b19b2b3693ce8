/*
 * Drives OnBackPressedDispatcher with a hand-stepped LifecycleRegistry. One test checks that a
 * lifecycle-bound callback gets presses only between start and stop, and that destroy drops it for
 * good. The other checks that removing the callback holding a gesture in progress runs its cancel
 * hook and clears inProgressCallback.
 */
package app.backpress

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.common.OnBackPressedCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BackPressTest {
    private class Counting : OnBackPressedCallback(true) {
        var pressed = 0
        var cancelled = 0
        override fun handleOnBackPressed() { pressed++ }
        override fun handleOnBackCancelled() { cancelled++ }
    }

    private class Owner : LifecycleOwner {
        /**
         * createUnsafe skips the main-thread check, so the plain JUnit thread can move the
         * lifecycle.
         */
        val registry = LifecycleRegistry.createUnsafe(this)
        override val lifecycle: Lifecycle get() = registry
    }

    @Test
    fun lifecycleCallbackReceivesBackPressesOnlyWhileStarted() {
        val dispatcher = OnBackPressedDispatcher()
        val owner = Owner()
        val callback = Counting()
        dispatcher.addCallback(owner, callback)
        // The owner is still INITIALIZED, so no press reaches the callback.
        dispatcher.onBackPressed()
        assertEquals(0, callback.pressed)

        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertTrue(dispatcher.hasEnabledCallbacks)
        dispatcher.onBackPressed()
        assertEquals(1, callback.pressed)

        // After ON_STOP the callback no longer receives presses; count stays 1.
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        dispatcher.onBackPressed()
        assertEquals(1, callback.pressed)

        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        dispatcher.onBackPressed()
        assertEquals(2, callback.pressed)

        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // Destroy removes both sides of the registration: the deque entry and the handle in
        // cancellables.
        assertTrue(dispatcher.onBackPressedCallbacks.isEmpty() && callback.cancellables.isEmpty())
        // A later ON_START does not bring the callback back.
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertTrue(dispatcher.onBackPressedCallbacks.isEmpty())
    }

    @Test
    fun cancellingTheCallbackWithAGestureInProgressRunsItsCancelHook() {
        val dispatcher = OnBackPressedDispatcher()
        val owner = Owner()
        val first = Counting()
        val last = Counting()
        dispatcher.addCallback(owner, first)
        dispatcher.addCallback(owner, last)
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // Both callbacks are enabled, so the gesture lands on last, the one added later.
        dispatcher.onBackStarted()
        assertEquals(last, dispatcher.inProgressCallback)

        // Removing a callback other than the gesture's target leaves inProgressCallback alone and
        // runs no cancel hook.
        first.remove()
        assertEquals(0, first.cancelled)
        assertEquals(last, dispatcher.inProgressCallback)
        last.remove()
        assertEquals(1, last.cancelled)
        assertNull(dispatcher.inProgressCallback)
        assertTrue(dispatcher.onBackPressedCallbacks.isEmpty())
    }
}
