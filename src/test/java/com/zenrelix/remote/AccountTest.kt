package com.zenrelix.remote

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIns
import stubs.StandInsRule

/** The account and home jobs, worked from MainActivity against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule(order = 0) val standIns = StandInsRule()
    // The restore test finds a login saved by an earlier run of the app.
    @get:Rule(order = 1) val saved = TestRule { base, d -> object : Statement() {
        override fun evaluate() {
            // The seed must be written before the order-2 rule launches the activity; written
            // afterwards, the app would start logged out.
            if (d.methodName == "restoresSavedLoginAtStart") store().save(StandIns.account.login("alice").toString())
            base.evaluate()
        } } }
    /**
     * Launches MainActivity once per test, after both earlier rules.
     */
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /** Ends the connections, so no session of this test keeps running into the next. */
    @After fun shutDown() = rule.runOnUiThread { rule.activity.controller.shutdown() }

    /**
     * The !! fails the test at once if the controller has no netbar.
     */
    private val acct get() = rule.activity.controller.netbar!!
    private val svc get() = StandIns.account
    /**
     * A new store over the application context on each call, so each load reads what the app last
     * saved.
     */
    private fun store() = NetbarCredentialStore(RuntimeEnvironment.getApplication())
    private fun text(t: String) = rule.onNodeWithText(t)
    /** Waits, running the main looper between looks: the app resumes its HTTP work there. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Waits while moving the main looper's clock on, for the app's 2 s polls. */
    private fun polled(condition: () -> Boolean) {
        // A 10 s wall-clock cap; each pass moves the looper 250 ms, so a 2 s poll fires after
        // about eight passes.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            rule.waitForIdle()
            Thread.sleep(10)
        }
    }

    private fun logIn() {
        text("用户名 / 手机号").performTextInput("alice")
        text("密码").performTextInput("alice-pass")
        text("登  录").performClick()
        until { acct.loggedIn && acct.cafes.isNotEmpty() && StandIns.signal.online(StandIns.APP_ID) }
    }

    /** The home screen's 15 s timer. */
    private fun nextRefresh() {
        // The count is taken before the clock moves, so the wait needs a new cafes request rather
        // than any earlier one.
        val before = svc.requests.count { it == "GET /api/v1/ctrl/cafes" }
        // Moves the Compose clock by the home screen's 15 s timer.
        rule.mainClock.advanceTimeBy(15_000)
        until { svc.requests.count { it == "GET /api/v1/ctrl/cafes" } > before }
        rule.waitForIdle()
    }

    /** Waits for a browser view of [url] among the activities the app started. */
    private fun opened(url: String) = until {
        // Each nextStartedActivity call removes one intent, so the sequence drains the queue until
        // null while it looks for the view intent.
        generateSequence { shadowOf(rule.activity).nextStartedActivity }.any { it.action == Intent.ACTION_VIEW && it.dataString == url }
    }

    private fun called(pc: String) = until { StandIns.pc(pc).calls.isNotEmpty() && rule.activity.controller.session?.peerId == pc }

    @Test fun restoresSavedLoginAtStart() {
        // There is no login step here; success depends on the order-1 rule's seed.
        until { acct.loggedIn && acct.cafes.isNotEmpty() && StandIns.signal.online(StandIns.APP_ID) }
        text("星海网咖 · 杭州").assertExists()
        // The absence of any auth POST shows the saved login was reused, not entered again.
        assertFalse(svc.requests.any { it.startsWith("POST /api/v1/auth/") })
    }

    @Test fun logsInByPassword() {
        logIn()
        text("星海网咖 · 杭州").assertExists()
        until { rule.activity.controller.status == "在线 · ID ${StandIns.APP_ID}" }
        // Kept for the next start.
        assertTrue(store().load()!!.contains("ctrl_identity"))
    }

    @Test fun refusesEmptyFieldsAndShowsWrongPassword() {
        // The button stays disabled with both fields empty and again with only the username
        // filled.
        text("登  录").assertIsNotEnabled()
        text("用户名 / 手机号").performTextInput("alice")
        text("登  录").assertIsNotEnabled()
        text("密码").performTextInput("wrong")
        text("登  录").assertIsEnabled().performClick()
        until { acct.status.isNotEmpty() }
        text("用户名或密码错误").assertExists()
        assertFalse(acct.loggedIn)
        text("手机验证码").performClick()
        // A 10-digit number, one short of the 11 digits used below, leaves the code button
        // disabled.
        text("手机号").performTextInput("1380000000")
        text("获取验证码").assertIsNotEnabled()
    }

    @Test fun logsInBySmsCode() {
        text("手机验证码").performClick()
        text("手机号").performTextInput("13800000001")
        text("获取验证码").performClick()
        // Waits for both the issued code and the cooldown, so the second step runs after the send
        // has finished.
        until { svc.smsCode("13800000001") != null && acct.smsCooldown > 0 }
        text("验证码").performTextInput(svc.smsCode("13800000001")!!)
        text("登  录").performClick()
        until { acct.loggedIn && acct.cafes.isNotEmpty() }
        assertTrue("POST /api/v1/auth/sms/login" in svc.requests)
    }

    @Test fun logsInByWechatQr() {
        // A QR code that expires while polled ends that login with the service's message.
        acct.wechatLogin()
        until { acct.qrUrl.isNotEmpty() }
        svc.expireWechat(svc.lastQid)
        // Uses polled because the app checks the QR status on its 2 s polls.
        polled { acct.status == "二维码已失效" }
        assertEquals("", acct.qrUrl)
        acct.wechatLogin()
        until { acct.qrUrl.isNotEmpty() }
        // The fresh QR URL must have opened in a browser view.
        opened(acct.qrUrl)
        svc.confirmWechat(svc.lastQid, "alice")
        polled { acct.loggedIn && acct.cafes.isNotEmpty() }
        text("星海网咖 · 杭州").assertExists()
    }

    @Test fun opensRegisterLink() {
        text("注册账号").performScrollTo().performClick()
        opened("https://netbar.example/ios-register.html")
    }

    @Test fun logsOut() {
        logIn()
        acct.logout()
        until { !StandIns.signal.online(StandIns.APP_ID) }
        text("登  录").assertExists()
        // Logging out also clears the stored credentials.
        assertNull(store().load())
    }

    @Test fun deletesAccount() {
        logIn()
        text("注销").performScrollTo().performClick()
        until { acct.deletionPreview != null }
        text("输入 DELETE 以确认").performTextInput("DELETE")
        // The preview requires a successor: confirm waits for one.
        text("确认删除").assertIsNotEnabled()
        // Choosing a successor enables confirm.
        text("王网管").performClick()
        text("确认删除").performClick()
        until { !acct.loggedIn }
        assertEquals(listOf("alice"), svc.deletedUsers.toList())
        // The chosen successor, bob, now holds the owner role.
        assertEquals("owner", svc.users.first { it.username == "bob" }.role)
        text("账号已删除").assertExists()
    }

    @Test fun listsEnterprisesOnlineFirstWithOfflineSectionAndRefreshes() {
        logIn()
        text("包间05").assertDoesNotExist()
        // The offline section is collapsed until its header is tapped, which is why 包间05 was
        // absent before.
        rule.onAllNodesWithText("离线设备 1")[0].performScrollTo().performClick()
        val offline = text("包间05").assertExists().fetchSemanticsNode().boundsInRoot.top
        // Offline devices are listed below online ones, so their top coordinate is larger.
        assertTrue(offline > text("收银台").fetchSemanticsNode().boundsInRoot.top)
        svc.setOnline("200000003", false)
        nextRefresh()
        // With 200000003 turned offline, the next refresh shows two offline devices.
        until { rule.onAllNodesWithText("离线设备 2").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun connectsToPc() {
        logIn()
        // The first connect button goes to 200000002, which connects without approval.
        rule.onAllNodesWithText("连接")[0].performScrollTo().performClick()
        called("200000002")
        // The call carries the one grant the service issued.
        assertEquals(svc.grants.single().grant, StandIns.pc("200000002").calls.single().optString("grant"))
    }

    @Test fun waitsForApprovalThenConnects() {
        logIn()
        // The second connect button goes to 200000003, which needs an approver's decision.
        rule.onAllNodesWithText("连接")[1].performScrollTo().performClick()
        until { svc.pendingIntents.isNotEmpty() }
        until { acct.status == "等待 王网管 审批…" }
        text("正在连接").assertExists()
        svc.decide(svc.pendingIntents.single().id, true)
        // The approval reaches the app only through its polling, so the clock must move.
        polled { StandIns.pc("200000003").calls.isNotEmpty() }
        called("200000003")
    }

    @Test fun deniedApprovalEnds() {
        logIn()
        rule.onAllNodesWithText("连接")[1].performScrollTo().performClick()
        until { svc.pendingIntents.isNotEmpty() }
        svc.decide(svc.pendingIntents.single().id, false)
        polled { !acct.connecting }
        text("授权被拒绝或已超时").assertExists()
        assertTrue(StandIns.pc("200000003").calls.isEmpty())
    }

    @Test fun approvesAndDeniesOthersRequests() {
        logIn()
        val first = svc.addRequest("bob", "200000002")
        val second = svc.addRequest("carol", "200000006")
        // The added requests appear only after the home screen refreshes.
        nextRefresh()
        until { acct.approvals.size == 2 }
        text("远程授权申请").assertExists()
        // The first 同意 answers bob's request; once it leaves the list, the only 拒绝 left is
        // carol's.
        text("同意").performClick()
        until { svc.decisions[first] == "approved" }
        until { acct.approvals.size == 1 }
        // Lets the list recompose before the second tap.
        rule.waitForIdle()
        text("拒绝").performClick()
        until { svc.decisions[second] == "denied" }
    }

    @Test fun claimsTicketAndConnects() {
        logIn()
        text("工单  1").performClick()
        text("接单并连接").performScrollTo().performClick()
        // Claiming ticket 31 connects to its PC and marks the ticket claimed.
        called("200000002")
        assertEquals("claimed", svc.ticket(31).status)
    }

    @Test fun continuesAndFinishesTicket() {
        logIn()
        text("工单  1").performClick()
        text("继续连接").performScrollTo().performClick()
        called("200000006")
        // The session must end before the ticket list is reopened to finish ticket 32.
        rule.activity.controller.endSession()
        until { rule.activity.controller.session == null }
        text("工单  1").performClick()
        text("完成").performScrollTo().performClick()
        until { svc.ticket(32).status == "closed" }
    }

    @Test fun joinsColleagueSessionByCode() {
        logIn()
        val invite = svc.pushInvite("bob", "carol", "200000002", "view")
        // Types the invite's six-digit code, looked up in the service by invite id.
        text("6 位邀请码").performScrollTo().performTextInput(svc.invites.first { it.id == invite }.code)
        text("加入").performScrollTo().performClick()
        called("200000002")
        assertEquals("view", rule.activity.controller.session!!.mode)
    }

    @Test fun joinsPushedInvite() {
        logIn()
        svc.pushInvite("bob", "alice", "200000006", "view")
        nextRefresh()
        until { acct.invites.isNotEmpty() }
        text("同事邀请协助").assertExists()
        // Exactly two 加入 buttons exist; index 1 is taken as the pushed invite's button.
        rule.onAllNodesWithText("加入").assertCountEquals(2)[1].performClick()
        called("200000006")
        assertEquals("accepted", svc.invites.single().status)
    }

    @Test fun invitesColleagueIntoMySession() {
        logIn()
        rule.onAllNodesWithText("连接")[0].performScrollTo().performClick()
        called("200000002")
        rule.onNodeWithContentDescription("控制设置").performScrollTo().performClick()
        text("邀请同事协助").performScrollTo().performClick()
        until { acct.colleagues.isNotEmpty() }
        // One checkbox per colleague, in the server's order: 王网管 first.
        text("王网管").assertExists()
        // Ticks the first toggleable node, which is 王网管's checkbox.
        rule.onAllNodes(isToggleable())[0].performClick()
        text("○ 控制").performClick()
        text("创建邀请").performClick()
        until { svc.invites.isNotEmpty() }
        val invite = svc.invites.single()
        // The invite names one recipient, id 2, in control mode, and its code then shows on
        // screen.
        assertEquals(listOf(2L), invite.to)
        assertEquals("control", invite.mode)
        until { acct.inviteCode == invite.code }
        text("邀请码：${invite.code}").assertExists()
    }
}

