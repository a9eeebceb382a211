/*
 * Drives MainActivity under Robolectric. Each test logs in, connects to the device 200000002, then
 * performs touches, settings changes or key-panel taps through the Compose test rule. The input
 * sent out is read back from `pc.inputs`: JSON records filtered by their kind field and turned
 * into short strings such as "left+" or "11-" for comparison. Rule order matters, because StandIns
 * must be started and reset before the activity launches, and the controller is shut down after
 * each test. Every test relies on connect() having cleared `pc.inputs`, so that only its own
 * gesture is seen.
 */
package com.zenrelix.remote

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PcStandIn
import stubs.StandIns

/**
 * Remote input from a session on the screen: touchpad, direct touch, floating mouse buttons, key
 * panel and phone keyboard, each checked against what the PC stand-in received.
 */
@RunWith(RobolectricTestRunner::class)
class InputTest {
    /**
     * Order 0 wraps the compose rule, so StandIns is started and reset before MainActivity
     * launches, and the activity does not see state left by an earlier test.
     */
    @get:Rule(order = 0) val standIns = TestRule { base, _ -> object : Statement() {
        override fun evaluate() { StandIns.start(); StandIns.reset(); base.evaluate() } } }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var pc: PcStandIn
    private lateinit var session: RemoteSession

    /**
     * Runs after every test, on the UI thread, so the controller's session is ended before the
     * next test's rules start.
     */
    @After fun shutDown() = rule.runOnUiThread { rule.activity.controller.shutdown() }

    /** Logs alice in, connects to 前台01, waits for control and the first frame, then forgets what the PC got. */
    private fun connect() {
        rule.onNodeWithText("用户名 / 手机号").performTextInput("alice")
        rule.onNodeWithText("密码").performTextInput("alice-pass")
        rule.onNodeWithText("登  录").performClick()
        // The device list appears only after login completes. connect clicks the first listed
        // entry, and afterwards reads the PC registered as 200000002.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("连接").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("连接")[0].performClick()
        pc = StandIns.pc("200000002")
        // All three flags must hold (control granted, control state known, a frame seen), so no
        // gesture is performed before maySendInput would pass.
        rule.waitUntil(15_000) { rule.activity.controller.session?.let { it.hasControl && it.controlKnown && it.frameSeen } == true }
        session = rule.activity.controller.session!!
        rule.waitForIdle()
        // Clearing here drops anything sent while connecting, so each test's assertions see only
        // its own gesture.
        pc.inputs.clear()
    }

    private fun inputs(kind: String) = pc.inputs.filter { it.optString("kind") == kind }
    /**
     * Each mouse_btn record becomes the button name plus "+" for down or "-" for up; a left press
     * and release reads ["left+", "left-"].
     */
    private fun buttons() = inputs("mouse_btn").map { it.getString("btn") + if (it.getBoolean("down")) "+" else "-" }
    /**
     * Virtual-key codes print as uppercase hex with no padding, so 0x11 pressed reads "11+" and
     * code 8 reads "8+".
     */
    private fun keys() = inputs("key").map { "%X".format(it.getInt("vk")) + if (it.getBoolean("down")) "+" else "-" }

    /** Waits until [actual] has as many items as [expected] (or 5 s pass), then compares. */
    private fun expect(expected: List<String>, actual: () -> List<String>) {
        // runCatching swallows the timeout, so a short list fails in assertEquals with both lists
        // shown. Waiting only for at least the expected size also lets extra records appear as a
        // mismatch.
        runCatching { rule.waitUntil(5_000) { actual().size >= expected.size } }
        assertEquals(expected, actual())
    }

    /**
     * The item is scrolled into view first, so the click lands even when the toolbar is wider than
     * the screen.
     */
    private fun tool(label: String) = rule.onNodeWithContentDescription(label).performScrollTo().performClick()

    /** Opens the settings sheet, taps [option] and closes the sheet again. */
    private fun setting(option: () -> Unit) {
        tool("控制设置")
        option()
        rule.onNodeWithText("完成").performClick()
        // The sheet counts as closed once its "直接触控" option is gone, so the next gesture reaches
        // the canvas rather than the sheet.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("直接触控").fetchSemanticsNodes().isEmpty() }
    }

    private fun keyPanel(item: String) {
        tool("键盘")
        rule.onNodeWithText(item).performClick()
        rule.waitForIdle()
    }

    @Test fun touchpadMoveMovesThePointer() {
        connect()
        // Four 15 px moves drag one finger 60 px to the right, with no tap.
        rule.onRoot().performTouchInput { down(center); repeat(4) { moveBy(Offset(15f, 0f)) }; up() }
        rule.waitUntil(5_000) { inputs("mouse_move").isNotEmpty() }
        val last = inputs("mouse_move").last()
        // An x past 0.6 shows the pointer moved right; a y of exactly 0.5 shows the horizontal
        // drag added no vertical motion.
        assertTrue(last.toString(), last.getDouble("x") > 0.6 && last.getDouble("y") == 0.5)
        // A one-finger drag moves the pointer without pressing any button.
        assertEquals(emptyList<String>(), buttons())
    }

    @Test fun tapClicksLeft() {
        connect()
        rule.onRoot().performTouchInput { click(center) }
        expect(listOf("left+", "left-")) { buttons() }
    }

    @Test fun doubleTapDragHoldsLeftWhileMoving() {
        connect()
        rule.onRoot().performTouchInput {
            // The second press follows the click by 100 ms at the same spot, which turns it into a
            // tap-then-drag.
            click(center); advanceEventTime(100)
            down(center); repeat(4) { moveBy(Offset(15f, 0f)) }; up()
        }
        expect(listOf("left+", "left-", "left+", "left-")) { buttons() }
        // The pointer moved right between the drag's press and release.
        val held = pc.inputs.dropWhile { it.optString("kind") != "mouse_btn" }.drop(2)
            .takeWhile { it.optString("kind") != "mouse_btn" || it.getBoolean("down") }
        // held skips to the first button record and drops the first click's press and release. It
        // then keeps the drag's press and the moves up to its release, and one of those moves must
        // be past 0.6.
        assertTrue(held.toString(), held.any { it.optString("kind") == "mouse_move" && it.getDouble("x") > 0.6 })
    }

    @Test fun twoFingerDragScrolls() {
        connect()
        rule.onRoot().performTouchInput {
            // The two fingers start 80 px apart and each moves 10 px down per 50 ms step. The span
            // stays at 80, and five steps last 250 ms, past the 100 ms needed before a scroll is
            // decided.
            down(0, center - Offset(40f, 0f)); down(1, center + Offset(40f, 0f))
            repeat(5) { updatePointerBy(0, Offset(0f, 10f)); updatePointerBy(1, Offset(0f, 10f)); move(50) }
            up(0); up(1)
        }
        rule.waitUntil(5_000) { inputs("wheel").isNotEmpty() }
        // Fingers moving down scroll the page down: negative wheel steps.
        assertTrue(inputs("wheel").toString(), inputs("wheel").all { it.getInt("dy") < 0 && it.getInt("dx") == 0 })
        // The fingers moved, so no click of either button may result.
        assertEquals(emptyList<String>(), buttons())
    }

    @Test fun twoFingerTapClicksRight() {
        connect()
        rule.onRoot().performTouchInput {
            // Both fingers go down and lift after 60 ms without moving: a two-finger tap.
            down(0, center - Offset(40f, 0f)); down(1, center + Offset(40f, 0f)); advanceEventTime(60); up(0); up(1)
        }
        expect(listOf("right+", "right-")) { buttons() }
    }

    @Test fun pinchZooms() {
        connect()
        rule.onRoot().performTouchInput {
            // The span grows from 40 px to 200 px over 400 ms, five times wider, and zoom must
            // pass 2.
            pinch(center - Offset(20f, 0f), center - Offset(100f, 0f), center + Offset(20f, 0f), center + Offset(100f, 0f), 400)
        }
        rule.waitUntil(5_000) { session.zoom > 2f }
        rule.waitForIdle()
        // The pinch produces no button and no wheel records; it shows up only as a change of
        // session.zoom.
        assertEquals(emptyList<String>(), buttons())
        assertTrue(inputs("wheel").isEmpty())
    }

    @Test fun threeFingerSwipeSwitchesDesktop() {
        connect()
        rule.onRoot().performTouchInput {
            (0..2).forEach { down(it, center + Offset(-40f + 40f * it, 0f)) }
            // Three fingers 40 px apart each move 25 px right per 30 ms step, 125 px over five
            // steps.
            repeat(5) { (0..2).forEach { updatePointerBy(it, Offset(25f, 0f)) }; move(30) }
            (0..2).forEach { up(it) }
        }
        // Win+Ctrl+→ on a Windows host that offers desktop_switch.
        expect(listOf("5B+", "11+", "27+", "27-", "11-", "5B-")) { keys() }
        assertEquals(emptyList<String>(), buttons())
    }

    @Test fun directTapClicksWhereTouched() {
        connect()
        // Switches the pointer mode to Direct, where a touch clicks at the content point under it.
        setting { rule.onNodeWithText("直接触控").performClick() }
        assertEquals(PointerMode.Direct, session.pointerMode)
        // The 1280×720 picture fills the width in the middle of the screen: (w/4, middle) is (0.25, 0.5).
        val picture = rule.onRoot().fetchSemanticsNode().size
        // The picture spans the full width, so a quarter of the width maps to x 0.25. The y check
        // below allows a looser 0.05.
        rule.onRoot().performTouchInput { click(Offset(picture.width / 4f, center.y + 24f)) }
        expect(listOf("left+", "left-")) { buttons() }
        val at = inputs("mouse_btn").first()
        assertEquals(0.25, at.getDouble("x"), 0.02)
        assertEquals(0.5, at.getDouble("y"), 0.05)
    }

    @Test fun floatingButtonsClickAndScroll() {
        connect()
        // onNode needs exactly one toggleable node, the single switch in the settings sheet.
        // Turning it on brings up the controls found below by state description.
        setting { rule.onNode(isToggleable()).performClick() }
        fun control(name: String) = rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, name))
        control("Left click").performTouchInput { click() }
        control("Right click").performTouchInput { click() }
        expect(listOf("left+", "left-", "right+", "right-")) { buttons() }
        // Four 15 px upward moves, 50 ms apart, on the scroll control.
        control("Scroll wheel").performTouchInput { down(center); repeat(4) { moveBy(Offset(0f, -15f), 50) }; up() }
        rule.waitUntil(5_000) { inputs("wheel").isNotEmpty() }
        // Dragging the wheel up scrolls up: positive steps.
        assertTrue(inputs("wheel").toString(), inputs("wheel").all { it.getInt("dy") > 0 && it.getInt("dx") == 0 })
        // A press that outlives its handler (the interaction restarts) leaves the button unpressed.
        fun look(): Int {
            val root = rule.activity.window.decorView
            // The whole window is drawn into an ARGB bitmap, so the button's look can be compared
            // pixel by pixel.
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
            val box = control("Left click").fetchSemanticsNode().boundsInRoot
            // The sample is taken three quarters of the way across the Left click control, on its
            // vertical centre.
            return shot.getPixel((box.left + box.width * 0.75f).toInt(), box.center.y.toInt())
        }
        val idle = look()
        control("Left click").performTouchInput { down(center) }
        rule.waitForIdle()
        // Holding a finger down changes that pixel, which shows the pressed state.
        assertTrue(look() != idle)
        // The interaction is cancelled between press and release; after the release, the pixel
        // must be back to its idle colour.
        rule.runOnUiThread { session.cancelInteraction() }
        control("Left click").performTouchInput { up() }
        rule.waitForIdle()
        assertEquals(idle, look())
    }

    @Test fun keyPanelSendsCtrlC() {
        connect()
        keyPanel("组合键")
        rule.onNodeWithText("Ctrl").performClick()
        rule.onNodeWithText("c").performClick()
        // The Ctrl tap itself, then Ctrl held around C.
        expect(listOf("11+", "11-", "11+", "43+", "43-", "11-")) { keys() }
    }

    @Test fun keyPanelSendsEscAndShiftArrow() {
        connect()
        keyPanel("组合键")
        rule.onNodeWithText("Esc").performClick()
        rule.onNodeWithText("⇧").performClick()
        rule.onNodeWithText("←").performClick()
        // Esc (0x1B) is sent alone. ⇧ (0x10) is tapped once, then pressed again around ← (0x25),
        // the same pattern as Ctrl above.
        expect(listOf("1B+", "1B-", "10+", "10-", "10+", "25+", "25-", "10-")) { keys() }
    }

    @Test fun phoneKeyboardTypesTextAndBackspace() {
        connect()
        keyPanel("输入法")
        // A depth-first search of the view tree that returns the first RemoteImeView it finds.
        fun find(v: View): RemoteImeView? = v as? RemoteImeView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val ime = find(rule.activity.window.decorView)!!
        // What the phone's keyboard does through the view's input connection.
        val ic = ime.onCreateInputConnection(EditorInfo())
        // Composing text is shown in the banner checked below, not sent.
        ic.setComposingText("ni", 1)
        rule.onNodeWithText("拼写中：ni").assertExists()
        ic.commitText("你好", 1)
        ic.deleteSurroundingText(1, 0)
        rule.waitUntil(5_000) { inputs("text").isNotEmpty() }
        // Only the committed text goes out as a text record; the composing "ni" never appears.
        assertEquals(listOf("你好"), inputs("text").map { it.getString("str") })
        // Deleting one character before the cursor is sent as a press and release of key code 8.
        expect(listOf("8+", "8-")) { keys() }
        // The keyboard hides itself (its own hide control); the app's next request shows it again.
        val manager = rule.activity.getSystemService(InputMethodManager::class.java)!!
        val imm = shadowOf(manager)
        // Opening the key panel's input method item brought the soft keyboard up.
        assertTrue(imm.isSoftInputVisible)
        // The keyboard is hidden through InputMethodManager, outside the app's own code.
        rule.runOnUiThread { manager.hideSoftInputFromWindow(ime.windowToken, 0) }
        // showKeyboard must bring the keyboard back even though the app did not hide it itself.
        rule.runOnUiThread { ime.showKeyboard() }
        rule.waitForIdle()
        assertTrue(imm.isSoftInputVisible)
    }
}
