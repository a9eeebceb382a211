/*
 * Enumerates eleven icon constants; the enum carries no data or behaviour.
 */
package com.zenrelix.remote

enum class ToolIcon {
    DragHandle, EndSession, WinKey, FitScreen, Keyboard, KeyCombo,
    FocusWindow, DragLock, Monitor, ControlHeld, ControlFree,
}
