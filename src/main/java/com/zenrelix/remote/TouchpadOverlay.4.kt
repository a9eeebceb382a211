package com.zenrelix.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun KeyboardPanel(session: RemoteSession, modifier: Modifier = Modifier) {
    var sym by remember { mutableStateOf(false) }
    var ctrlOn by remember { mutableStateOf(false) }
    var altOn by remember { mutableStateOf(false) }
    var shiftOn by remember { mutableStateOf(false) }
    var winOn by remember { mutableStateOf(false) }
    // Latched modifiers are released whenever the pointer mode, interaction or control changes.
    LaunchedEffect(session, session.pointerMode, session.interactionEpoch, session.hasControl) {
        // This also runs on first composition, where all latches are already false. The sym layout
        // is not reset here.
        ctrlOn = false; altOn = false; shiftOn = false; winOn = false
    }
    fun tapChar(tok: String) {
        val s = tok.lowercase()
        // A held modifier latches onto any key tap (combo), not just letters, then is auto-released.
        val usingMod = shiftOn || ctrlOn || altOn || winOn
        // Ctrl, Alt and Win change the key itself, while Shift alone only uppercases, so a
        // shift-only tap still counts as plain for multi-letter tokens.
        val plain = !(ctrlOn || altOn || winOn)
        // These codes match the ones given to HeldModifier for the same keys below. Every latched
        // modifier is sent with the tap, not just one.
        val mods = buildSet {
            if (shiftOn) add(0x10)
            if (ctrlOn) add(0x11)
            if (altOn) add(0x12)
            if (winOn) add(0x5B)
        }
        when {
            // These three branches must stay first. With any modifier latched, letters, symbols,
            // Space and Tab all go through tapLatin, so the Tab branch below only runs unmodified.
            usingMod && s.length == 1 -> session.tapLatin(s[0], mods)
            usingMod && s == "space" -> session.tapLatin(' ', mods)
            usingMod && s == "tab" -> session.tapLatin('\t', mods)
            // Esc/Tab/arrows honor the latched modifiers.
            s == "esc" -> session.tapKey(27, ctrlOn || altOn, winOn)
            s == "tab" -> session.tapKey(9, ctrlOn || altOn, winOn)
            s == "up" -> session.tapKey(38, ctrlOn || altOn, winOn)
            s == "down" -> session.tapKey(40, ctrlOn || altOn, winOn)
            s == "left" -> session.tapKey(37, ctrlOn || altOn, winOn)
            s == "right" -> session.tapKey(39, ctrlOn || altOn, winOn)
            // Return and backspace are sent as real keys.
            s == "enter" -> session.tapKey(13, false, false)
            s == "backspace" -> session.tapKey(8, false, false)
            s.length == 1 -> session.tapChar(s)
            plain -> session.tapChar(s)
            else -> session.tapLatin(s[0], mods)
        }
        // Modifiers are one-shot: any key tap releases all of them, including taps that did not
        // use them.
        if (ctrlOn || altOn || winOn || shiftOn) { ctrlOn = false; altOn = false; winOn = false; shiftOn = false }
    }
    Column(
        modifier
            .background(Color(0x261C1C1E))
            .padding(horizontal = 3.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val rows: List<List<String>> = if (sym) listOf(
            listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
            listOf("@", "#", "$", "%", "&", "-", "+", "(", ")", "/"),
            listOf(":", ";", "'", "\"", "!", "?", ",", ".", "_", "="),
        ) else listOf(
            listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p"),
            listOf("a", "s", "d", "f", "g", "h", "j", "k", "l"),
            listOf("z", "x", "c", "v", "b", "n", "m"),
        )
        rows.forEach { row ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 1.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { label ->
                    val disp = if (sym) label else if (shiftOn) label.uppercase() else label
                    Cap(disp, onClick = { tapChar(label) }, modifier = Modifier.weight(1f))
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 1.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Cap(if (sym) "ABC" else "&123", onClick = { sym = !sym }, modifier = Modifier.weight(1.6f), color = Color(0xFF3A3A3C))
            HeldModifier("⇧", 0x10, session, Modifier.weight(1f), shiftOn, { shiftOn = !shiftOn })
            HeldModifier("Ctrl", 0x11, session, Modifier.weight(1.2f), ctrlOn, { ctrlOn = !ctrlOn })
            HeldModifier("Alt", 0x12, session, Modifier.weight(1.2f), altOn, { altOn = !altOn })
            Cap("空格", onClick = { tapChar("space") }, modifier = Modifier.weight(2.6f), color = Color(0xFF454547))
            Cap("⌫", onClick = { tapChar("backspace") }, modifier = Modifier.weight(1.2f), color = Color(0xFF3A3A3C))
            Cap("回车", onClick = { tapChar("enter") }, modifier = Modifier.weight(1.6f),
                color = Color(0xFF2D6CDF))
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 1.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            HeldModifier("Win", 0x5B, session, Modifier.weight(1f), winOn, { winOn = !winOn })
            Cap("Esc", onClick = { tapChar("esc") }, modifier = Modifier.weight(1f), color = Color(0xFF3A3A3C))
            Cap("Tab", onClick = { tapChar("tab") }, modifier = Modifier.weight(1f), color = Color(0xFF3A3A3C))
            Cap("←", onClick = { tapChar("left") }, modifier = Modifier.weight(1f))
            Cap("↑", onClick = { tapChar("up") }, modifier = Modifier.weight(1f))
            Cap("↓", onClick = { tapChar("down") }, modifier = Modifier.weight(1f))
            Cap("→", onClick = { tapChar("right") }, modifier = Modifier.weight(1f))
        }
    }
}
