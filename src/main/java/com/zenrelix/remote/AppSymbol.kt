package com.zenrelix.remote

/** Line symbols drawn by [Symbol] in a given color. */
enum class AppSymbol {
    /**
     * Person, DeleteAccount and Assist share one base figure.
     */
    Disk, Document, Folder, Terminal, Speaker, Mute, More, Person, DeleteAccount, Chevron,
    Refresh, Photo, Download, Upload, Share, Check, Bell, Assist, Touchpad, Direct, Scroll,
    Display,
}
