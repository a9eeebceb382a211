/*
 * Function object that passes each invocation straight on to the onConsole callback it was given.
 */
package com.zenrelix.remote

private class ConsoleClick(private val onConsole: () -> Unit) : () -> Unit {
    override fun invoke() {
        onConsole()
    }
}
