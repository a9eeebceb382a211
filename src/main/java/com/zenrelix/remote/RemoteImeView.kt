package com.zenrelix.remote

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Focusable View that exists only to act as the IME's input target.
 * Forwards text + special keys via callbacks.
 */
class RemoteImeView(context: Context) : View(context) {
    var onText: (String) -> Unit = {}
    var onVk: (vk: Int, down: Boolean) -> Unit = { _, _ -> }
    var onComposing: (String) -> Unit = {}
    var onDismiss: () -> Unit = {}     // fired on the hardware Back key
    private var keyboardRequested = false
    private var showAttempts = 0
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a pending retry; a fresh lambda
     * per post could never be removed.
     */
    private val showRequest = Runnable { showWhenReady() }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun onCheckIsTextEditor(): Boolean = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE or
            EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_FULLSCREEN or
            EditorInfo.IME_FLAG_NO_EXTRACT_UI
        outAttrs.initialSelStart = 0
        outAttrs.initialSelEnd = 0
        return RemoteInputConnection(this)
    }

    // Back counts as dismissal on ACTION_UP; other Back events go to the default handling.
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP) {
            onDismiss()
            return true
        }
        return super.onKeyPreIme(keyCode, event)
    }

    // Requests the soft keyboard; the request is retried after attach, focus changes and
    // a few delayed attempts until the IME insets become visible.
    fun showKeyboard() {
        // A repeat call while the requested keyboard is up does nothing. Once the keyboard hid
        // itself (its own hide control), the call requests it again; removing first keeps at most
        // one runnable queued.
        if (keyboardRequested && ViewCompat.getRootWindowInsets(this)?.isVisible(WindowInsetsCompat.Type.ime()) == true) return
        keyboardRequested = true
        showAttempts = 0
        removeCallbacks(showRequest)
        post(showRequest)
    }

    private fun showWhenReady() {
        // This returns quietly when preconditions fail; onAttachedToWindow and
        // onWindowFocusChanged post again once they can hold.
        if (!keyboardRequested || !isAttachedToWindow || !hasWindowFocus()) return
        if (!isFocused && !requestFocus()) return

        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Rebinds input to this view when the IME is not active on it, so showSoftInput has a live
        // connection.
        if (!imm.isActive(this)) imm.restartInput(this)
        imm.showSoftInput(this, 0)
        ViewCompat.getWindowInsetsController(this)?.show(WindowInsetsCompat.Type.ime())

        // At most four runs per request: the first post plus three retries 120 ms apart, about 360
        // ms in total.
        if (++showAttempts < 4) {
            val insets = ViewCompat.getRootWindowInsets(this)
            val visible = insets?.isVisible(WindowInsetsCompat.Type.ime()) == true
            if (!visible) {
                // Removing first keeps at most one retry queued.
                removeCallbacks(showRequest)
                postDelayed(showRequest, 120)
            }
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Any focus change cancels the pending retry; regaining focus resets the count so the full
        // retry budget applies again.
        removeCallbacks(showRequest)
        if (hasWindowFocus && keyboardRequested) {
            showAttempts = 0
            post(showRequest)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (keyboardRequested) post(showRequest)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(showRequest)
        super.onDetachedFromWindow()
    }

    fun hideKeyboard() {
        if (!keyboardRequested) return
        // The flag is cleared first, so a queued runnable that still runs returns at once.
        keyboardRequested = false
        removeCallbacks(showRequest)
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
        if (isFocused) clearFocus()
        // Any in-progress composing text is dropped with the keyboard, so the preview is cleared.
        onComposing("")
    }
}
