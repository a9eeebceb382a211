package com.zenrelix.remote

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import stubs.PcStandIn
import stubs.StandIns

/** Remote input from a session on the screen: touchpad, direct touch, floating buttons, key panel, IME. */
@RunWith(RobolectricTestRunner::class)
class InputTest {
    @get:Rule(order = 0) val standIns = TestRule { base, _ -> object : Statement() {
        override fun evaluate() { StandIns.start(); StandIns.reset(); base.evaluate() } } }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var pc: PcStandIn
    private lateinit var session: RemoteSession

    /** Logs alice in, connects to 前台01 and waits for control and a first frame; clears what the PC saw. */
    private fun connect() {
        rule.onNodeWithText("用户名 / 手机号").performTextInput("alice")
        rule.onNodeWithText("密码").performTextInput("alice-pass")
        rule.onNodeWithText("登  录").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("连接").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("连接")[0].performClick()
        pc = StandIns.pc("200000002")
        rule.waitUntil(15_000) { rule.activity.controller.session?.let { it.hasControl && it.controlKnown && it.frameSeen } == true }
        session = rule.activity.controller.session!!
        rule.waitForIdle()
        pc.inputs.clear()
    }

    private fun shot(name: String) {
        val v = rule.activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun touchpadMove() {
        connect()
        shot("input-session")
        rule.onRoot().performTouchInput { down(center); repeat(5) { moveBy(Offset(40f, 0f)) }; up() }
        rule.waitUntil(5_000) { pc.inputs.any { it.optString("kind") == "mouse_move" && it.optDouble("x") > 0.55 } }
    }
}
