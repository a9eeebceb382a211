/*
 * Shows a full-screen dialog console for a RemoteConsole, rendering its accumulated output and the
 * user's command together in one text field in which the output is a read-only prefix. An edit is
 * accepted only if it keeps that prefix intact, and the text after the prefix becomes the command.
 * A newline or the send button passes a line to sendLine, and the command is cleared only when
 * sendLine returns true. The console is opened automatically once when it is supported and
 * controllable, close is called when the view leaves composition, and every change to the output
 * scrolls the field to the bottom.
 */
package com.zenrelix.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun RemoteConsoleView(console: RemoteConsole, dismiss: () -> Unit) {
  // Holds only the typed input, so its selection and composition are relative to the input rather
  // than to the whole field.
  var command by remember { mutableStateOf(TextFieldValue("")) }
  // Limits auto-open to one attempt per composition, even if the flags later flip; any further
  // attempt goes through the reconnect button.
  var attempted by remember { mutableStateOf(false) }
  val scrollState = rememberScrollState()

  // Keyed on both flags, so it runs again when either one changes, for example when canControl
  // becomes true later.
  LaunchedEffect(console.supported, console.canControl) {
    if (!attempted && console.supported && console.canControl) {
      attempted = true
      console.open()
    }
  }
  // Keyed on console, so swapping in a new instance disposes the effect and calls close on the old
  // one.
  DisposableEffect(console) {
    onDispose { console.close() }
  }
  // Runs again on every change to the output string, scrolling to the extent measured at that
  // moment.
  LaunchedEffect(console.output) {
    scrollState.animateScrollTo(scrollState.maxValue)
  }

  Dialog(
    onDismissRequest = dismiss,
    properties = DialogProperties(usePlatformDefaultWidth = false),
  ) {
    Column(
      modifier = Modifier.fillMaxSize().background(Color(0xFF0C0C0C)),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Row(
        modifier = Modifier.fillMaxWidth().background(Color(0xFF242424)).padding(8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
      ) {
        Row(
          horizontalArrangement = Arrangement.spacedBy(7.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The match is exact and case-sensitive against these three strings, and every other
          // value takes the else branch.
          if (console.hostOS in listOf("macos", "mac", "darwin")) {
            listOf(
              Color(0xFFFF5F57),
              Color(0xFFFFBD2E),
              Color(0xFF28C840),
            ).forEach { color ->
              Box(Modifier.size(10.dp).background(color, CircleShape))
            }
            Text("\u7ec8\u7aef", color = Color(0xFFD0D0D0), fontSize = 14.sp)
          } else {
            Symbol(
              AppSymbol.Terminal,
              Color(0xFFD0D0D0),
              modifier = Modifier.size(19.dp),
            )
            Text("Windows Terminal", color = Color(0xFFD0D0D0), fontSize = 14.sp)
          }
        }
        TextButton(onClick = dismiss) { Text("\u5173\u95ed") }
      }

      Text(
        console.status,
        color = Color(0xFF929292),
        fontSize = 11.sp,
        modifier = Modifier.padding(horizontal = 12.dp),
      )

      // The console output is shown as a read-only prefix, followed by the editable command.
      val readonlyLength = console.output.length
      // Selection is shifted by the output length: with 20 output characters, a command cursor at
      // (3,3) shows at (23,23).
      BasicTextField(
        value = run {
          val fieldText = console.output + command.text
          TextFieldValue(
            fieldText,
            shiftRange(readonlyLength, command.selection),
            command.composition?.let { shiftRange(readonlyLength, it) },
          )
        },
        onValueChange = { next ->
          if (!next.text.startsWith(console.output)) return@BasicTextField
          val rawInput = next.text.substring(readonlyLength)
          if (next.composition == null && rawInput.contains('\n')) {
            // Reached only for edits that keep the output prefix, and only when no composition is
            // active; the text before the first newline is sent and the rest is dropped.
            val line = rawInput.substringBefore('\n')
            // If sendLine returns false, command keeps its old value, so the newline never enters
            // the stored input.
            if (console.sendLine(line)) command = TextFieldValue("")
            return@BasicTextField
          }
          if (!rawInput.contains('\u0000')) {
            // Input containing NUL is dropped, and the limit counts UTF-8 bytes: 2730 three-byte
            // characters (8190 bytes) pass, while 2731 (8193 bytes) are rejected.
            val size = rawInput.toByteArray(Charsets.UTF_8).size
            if (size <= 8192) {
              // A rejected edit leaves command unchanged, so the field reverts to its previous
              // text on recomposition.
              command =
                TextFieldValue(
                  text = rawInput,
                  selection = clampRange(readonlyLength, rawInput, next.selection),
                  composition = next.composition?.let {
                    // The composition is mapped back the same way as the selection.
                    clampRange(readonlyLength, rawInput, it)
                  },
                )
            }
          }
        },
        modifier =
          Modifier.fillMaxWidth()
            .weight(1f)
            .padding(12.dp)
            .verticalScroll(scrollState),
        enabled = console.opened && console.canControl,
        textStyle =
          TextStyle(
            color = Color(0xFFDADADA),
            fontSize = 14.sp,
            fontFamily = FontFamily.Monospace,
          ),
        cursorBrush = SolidColor(Color.White),
      )

      Row(
        modifier = Modifier.fillMaxWidth().padding(6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
      ) {
        // Enabled only while the console is open and reports that it supports interrupt.
        TextButton(
          onClick = console::interrupt,
          enabled = console.opened && console.interruptSupported,
        ) { Text("\u4e2d\u6b62") }
        // Shown only when the console is neither open nor opening; it calls open directly and
        // ignores the attempted flag.
        if (!console.opened && !console.opening) {
          TextButton(
            onClick = { console.open() },
            enabled = console.supported && console.canControl,
          ) { Text("\u91cd\u8fde") }
        }
        // Sends the whole command and clears it only when sendLine returns true.
        TextButton(
          onClick = {
            if (console.sendLine(command.text)) {
              command = TextFieldValue("")
            }
          },
          enabled = console.opened && console.canControl,
        ) { Text("\u53d1\u9001") }
      }
    }
  }
}

/**
 * Converts command-relative positions to field positions by adding the output length.
 */
private fun shiftRange(offset: Int, range: TextRange): TextRange =
  TextRange(range.start + offset, range.end + offset)

/**
 * Converts field positions back to command positions: with offset 20, a cursor placed at 5 inside
 * the output becomes -15 and is coerced to 0.
 */
private fun clampRange(offset: Int, text: String, range: TextRange): TextRange =
  TextRange(
    (range.start - offset).coerceIn(0, text.length),
    (range.end - offset).coerceIn(0, text.length),
  )
