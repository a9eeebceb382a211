/*
 * Dialog that lists every display mode, marks the current one with a check, and on a tap switches
 * the session's mode and then closes. It also shows help text for the active pointer mode, plus
 * either the remote's reported native size and DPI or a note that the video frame size is used.
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun DisplayOptionsDialog(session: RemoteSession, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
        title = { Text("显示与触控") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                DisplayMode.entries.forEach { mode ->
                    TextButton(
                        onClick = { session.changeDisplayMode(mode); onDismiss() },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text((if (session.displayMode == mode) "✓ " else "") + mode.label) }
                }
                Text("原生像素保持远程屏幕的像素大小；按被控端缩放结合其 DPI 和本机显示密度。")
                if (session.pointerMode == PointerMode.Direct) {
                    Text("直接触控：点按单击，双击打开远程对象；长按后拖动可拖拽物体，静止长按松开显示右键菜单。")
                    Text("画面放大后单指滑动平移画面；双指捏合缩放，双指滑动滚动远程内容。此模式不显示鼠标指针。")
                } else {
                    Text("触控板：单指移动指针，双指滑动滚动；画面超出屏幕时指针会自动带动画面，双指捏合缩放。")
                }
                // The native size is shown only when both dimensions are positive; otherwise the
                // fallback note appears.
                if (session.nativeW > 0 && session.nativeH > 0) {
                    Text("远程原生 ${session.nativeW} × ${session.nativeH} · ${session.monitorDpi} DPI")
                } else Text("被控端未上报原生尺寸，使用当前视频帧大小。")
            }
        },
    )
}
