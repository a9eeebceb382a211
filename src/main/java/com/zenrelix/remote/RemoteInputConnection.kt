/*
 * Turns input-method edits into callbacks on the owning RemoteImeView: committed characters go to
 * onText, composing text to onComposing, and deletions, the editor action and mapped key events
 * become virtual-key presses through onVk, while the base class still receives most calls so the
 * framework's own editing state stays consistent.
 */
package com.zenrelix.remote

import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection

/** BaseInputConnection that forwards IME input to the remote-control View callbacks. */
internal class RemoteInputConnection(private val v: RemoteImeView) :
    BaseInputConnection(v, true) {

    /**
     * A tap is a down callback then an up callback with the same code, so the receiver sees a
     * complete press for each call.
     */
    private fun tapVk(vk: Int) {
        v.onVk(vk, true); v.onVk(vk, false)
    }

    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
        val s = text?.toString() ?: ""
        val r = super.commitText(text, newCursorPosition)
        if (s.isNotEmpty()) v.onText(s)
        v.onComposing("")
        // The editable is emptied after every commit, so the local buffer never holds text that
        // has already been forwarded.
        editable?.clear()
        return r
    }

    override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
        v.onComposing(text?.toString() ?: "")
        return super.setComposingText(text, newCursorPosition)
    }

    override fun finishComposingText(): Boolean {
        v.onComposing("")
        return super.finishComposingText()
    }

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
        // Every character the IME removes before the cursor becomes one VK_BACK tap and every one
        // after it one VK_DELETE tap; for example (2, 1) sends three taps in that order.
        repeat(beforeLength) { tapVk(VK_BACK) }
        repeat(afterLength) { tapVk(VK_DELETE) }
        return super.deleteSurroundingText(beforeLength, afterLength)
    }

    override fun sendKeyEvent(event: KeyEvent?): Boolean {
        if (event == null) return false
        val vk = vkForKeyCode(event.keyCode)
        return when {
            vk != 0 -> {
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> v.onVk(vk, true)
                    KeyEvent.ACTION_UP -> v.onVk(vk, false)
                }
                true
            }
            // A key with no VK mapping but with a Unicode character is sent as text on key down
            // only, so its up event produces nothing.
            event.action == KeyEvent.ACTION_DOWN && event.unicodeChar != 0 ->
                { v.onText(String(Character.toChars(event.unicodeChar))); true }
            else -> super.sendKeyEvent(event)
        }
    }

    override fun performEditorAction(actionCode: Int): Boolean {
        tapVk(VK_RETURN)
        return true
    }
}
