/*
 * Tracks the mouse buttons and keys held down. A press is recorded only when it was sent, and any
 * release drops it. takeReleases empties both sets and returns the buttons first, then the keys in
 * reverse press order.
 */
package com.zenrelix.remote

class HeldInputState {
  private val buttons = LinkedHashSet<String>()
  private val keys = LinkedHashSet<Pair<Int, Boolean>>()

  fun hasButton(button: String) = button in buttons
  fun hasKey(key: Pair<Int, Boolean>) = key in keys
  fun button(button: String, down: Boolean, sent: Boolean) {
    if (down && sent) buttons += button else if (!down) buttons -= button
  }
  fun key(key: Pair<Int, Boolean>, down: Boolean, sent: Boolean) {
    if (down && sent) keys += key else if (!down) keys -= key
  }
  fun takeReleases(): List<HeldInput> {
    val mouse = buttons.map { HeldInput(button = it) }
    val keyboard = keys.toList().asReversed().map { HeldInput(key = it) }
    buttons.clear(); keys.clear()
    return mouse + keyboard
  }
}
