package com.zenrelix.remote

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.math.BigInteger
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIns
import stubs.StandInsRule

@RunWith(RobolectricTestRunner::class)
class SignalingTest {
    @get:Rule(order = 0) val standIns = StandInsRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** The controller lives in the Application: its sockets and threads would outlive this test. */
    @After fun shutDown() = rule.runOnUiThread { rule.activity.controller.shutdown() }

    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(10, TimeUnit.SECONDS) ?: error("nothing arrived")

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(20) }
    }

    /** Registers, routes a call and its answer, hands a binary frame on, redials after a drop, and bounds its queue. */
    @Test fun signalingAgainstTheStandIn() {
        val login = StandIns.account.login("alice")
        val identity = login.getJSONObject("ctrl_identity")
        val texts = LinkedBlockingQueue<JSONObject>()
        val frames = LinkedBlockingQueue<ByteArray>()
        val closes = LinkedBlockingQueue<String>()
        val opens = AtomicInteger()
        val sig = Signaling({ type, o -> texts.add(o.put("type", type)) }, { frames.add(it) }, { opens.incrementAndGet() }, { closes.add(it) })
        sig.connect("https://signal.example/ws", identity.getString("device_id"), identity.getString("token"))
        waitFor("register") { sig.connected }
        assertEquals(listOf(StandIns.APP_ID), StandIns.signal.registered)

        // A call with the account service's grant comes back as the server's echo, then the PC's answer.
        val intent = OkHttpClient().newCall(Request.Builder().url("https://signal.example/api/v1/ctrl/connect-intents")
            .header("Authorization", "Bearer ${login.getString("token")}")
            .post("""{"device_id":"200000002","mode":"control"}""".toRequestBody("application/json".toMediaType())).build())
            .execute().use { JSONObject(it.body!!.string()) }
        val seq = sig.reserveSequence()
        assertTrue(sig.send("call", JSONObject().put("to", "200000002").put("mode", "control")
            .put("password", intent.getString("device_password")).put("grant", intent.getString("grant")).put("seq", seq)))
        val echo = texts.next()
        assertEquals("call" to seq, echo.getString("type") to echo.getLong("seq"))
        val answer = texts.next()
        assertEquals(listOf("call_response", "200000002", echo.getString("call_id"), true),
            listOf(answer.getString("type"), answer.getString("from"), answer.getString("call_id"), answer.get("accepted")))

        // Binary frames are handed on whole; an xfer_id keeps all its digits.
        StandIns.pc("200000002").sendJpeg()
        val frame = frames.next()
        assertEquals(listOf(0xFE, 0x01), listOf(frame[0].toInt() and 0xFF, frame[10].toInt()))
        assertEquals("200000002", String(frame, 1, 9, Charsets.US_ASCII))
        texts.clear()
        StandIns.signal.push(StandIns.APP_ID, JSONObject().put("type", "file_xfer_done").put("xfer_id", BigInteger("18446744073709551615")))
        assertEquals(BigInteger("18446744073709551615"), texts.next().get("xfer_id"))

        // The server drops the socket: onClose, then a redial that registers again.
        StandIns.signal.drop(StandIns.APP_ID)
        closes.next()
        waitFor("redial") { opens.get() == 2 && sig.connected }
        assertEquals(listOf(StandIns.APP_ID, StandIns.APP_ID), StandIns.signal.registered)

        // While the server reads nothing, sendBounded waits on the full queue and gives up once check() fails;
        // the socket survives and every frame it did send arrives.
        StandIns.signal.pause()
        val stop = AtomicBoolean()
        val sent = AtomicInteger()
        val blob = JSONObject().put("data", "x".repeat(1 shl 20))
        val sender = thread { while (sig.sendBounded("blob", blob) { !stop.get() }) sent.incrementAndGet() }
        var seen = -1
        while (seen != sent.get()) { seen = sent.get(); Thread.sleep(1500) }
        assertTrue(sender.isAlive)
        stop.set(true)
        sender.join(5_000)
        assertFalse(sender.isAlive)
        StandIns.signal.resume()
        assertTrue(sig.connected)
        waitFor("blobs") { StandIns.signal.fromApp.count { it.optString("type") == "blob" } == sent.get() }
        sig.close()
    }

    /** Logging in from MainActivity opens signalling and the home screen shows "在线 · ID …". */
    @Test fun loginGoesOnline() {
        rule.onNodeWithText("用户名 / 手机号").performTextInput("alice")
        rule.onNodeWithText("密码").performTextInput("alice-pass")
        rule.onNodeWithText("登  录").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("在线 · ID ${StandIns.APP_ID}").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf(StandIns.APP_ID), StandIns.signal.registered)
    }
}
