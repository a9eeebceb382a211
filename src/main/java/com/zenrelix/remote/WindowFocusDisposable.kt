/*
 * Teardown for a disposable effect that detaches the window-focus listener from the view and then
 * releases the session's input.
 */
package com.zenrelix.remote

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

internal class WindowFocusDisposable(
    private val view: View,
    private val listener: ViewTreeObserver.OnWindowFocusChangeListener,
    private val session: RemoteSession
) : DisposableEffectResult {
    /**
     * The isAlive check skips removal on a dead observer, which would throw.
     */
    override fun dispose() {
        if (view.viewTreeObserver.isAlive) {
            view.viewTreeObserver.removeOnWindowFocusChangeListener(listener)
        }
        session.releaseInput()
    }
}
