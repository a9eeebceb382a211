/*
 * Lists the display scaling choices, each carrying a user-facing label.
 */
package com.zenrelix.remote

enum class DisplayMode(val label: String) { Fit("适应窗口"), Stretch("拉伸填满"), Native("1:1 原生像素"), HostScale("按被控端缩放") }
