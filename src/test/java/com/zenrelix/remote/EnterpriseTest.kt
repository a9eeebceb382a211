/*
 * Drives the enterprise workspace screens from login onward against StandIns.enterprise, for the
 * PC with id 11 in cafe 1. Each UI test calls open(), then usually page(), and then checks two
 * things: what is on screen, and the state and request log that StandIns.enterprise.workspace(1,
 * 11) and StandIns.account.requests keep. page() returns only after the page's GET has been
 * recorded and no indeterminate progress bar remains, so the checks that follow see loaded data.
 * Every wait polls with a 20-second limit, because responses come back asynchronously. The last
 * test calls EnterprisePath.valid directly, with no UI.
 */
package com.zenrelix.remote

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandIns
import stubs.StandInsRule

// A common phone's size: at Robolectric's default 320 dp the rule card's four buttons overflow their row.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EnterpriseTest {
    /**
     * Order 0 makes StandInsRule the outer rule, so it is ready before the compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val standIns = StandInsRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** The controller lives in the Application: its sockets and threads would outlive this test. */
    @After fun shutDown() = rule.runOnUiThread { rule.activity.controller.shutdown() }

    /** Root of 前台01 (id 11) in 星海网咖 (id 1), the first PC with a "管理" button. */
    private val root = "/api/v1/cafes/1/devices/11"
    /**
     * This is a getter, so each read fetches the workspace again, and polling loops see changes
     * the app makes after the test starts.
     */
    private val workspace get() = StandIns.enterprise.workspace(1, 11)

    private fun await(what: () -> Boolean) = rule.waitUntil(20_000) { what() }
    /**
     * A prefix match, so "GET …/changes" also matches a logged request that carries a query string
     * such as "?offset=40".
     */
    private fun seen(request: String) = StandIns.account.requests.any { it.startsWith(request) }
    /**
     * Scrolls the node into view before clicking it, so buttons below the visible area can still
     * be tapped.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Requiring a SetText action picks the text field that carries this label, not plain text with
     * the same words.
     */
    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo()

    /** Logs in as alice and opens the workspace of 前台01 from the home screen. */
    private fun open() {
        rule.onNodeWithText("用户名 / 手机号").performTextInput("alice")
        rule.onNodeWithText("密码").performTextInput("alice-pass")
        rule.onNodeWithText("登  录").performClick()
        // Login has finished once the home list shows at least one "管理" button; the first such
        // button is the one for 前台01.
        await { rule.onAllNodesWithText("管理").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("管理")[0].performScrollTo().performClick()
        // Waits for both the recorded snapshot request and the rendered OS name, since the request
        // can be logged before the screen shows its data.
        await { seen("GET $root/snapshot") && rule.onAllNodesWithText("name：Windows 10").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Picks a page from the page menu and waits for its data. */
    private fun page(current: String, title: String, path: String) {
        // current is the label of the page now shown, which is what opens the page menu.
        rule.onNodeWithText(current).performClick()
        tap(title)
        // Waits for both the GET and the spinner to go, so a page whose request was sent but whose
        // response is still pending does not count as loaded.
        await { seen("GET $root$path") && rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    }

    private fun shown(text: String) = await { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun opensSnapshotFromHome() {
        open()
        rule.onNodeWithText("企业运维").assertExists()
        rule.onNodeWithText("星海网咖 · 前台01").assertExists()
        rule.onNodeWithText("操作系统").assertExists()
        rule.onNodeWithText("build：19045").assertExists()
    }

    @Test fun loadsMoreDailyChanges() {
        open()
        page("概览", "每日变更", "/changes")
        // Worked example: pages hold 20, so the counts go 20, then 40, then 45. The last page has
        // only 5 entries, and after it the "加载更多" button is gone.
        rule.onNodeWithText("每日变更（20）").assertExists()
        tap("加载更多")
        shown("每日变更（40）")
        tap("加载更多")
        shown("每日变更（45）")
        assertTrue(seen("GET $root/changes?offset=40"))
        assertEquals(0, rule.onAllNodesWithText("加载更多").fetchSemanticsNodes().size)
    }

    @Test fun savesWatchSettings() {
        open()
        page("概览", "文件监控", "/watch")
        // Flips the first toggleable control on the page; the test then expects watch.enabled to
        // become true.
        rule.onAllNodes(isToggleable())[0].performClick()
        // Two lines typed into one field are saved as a JSON array of two paths, in the order
        // typed.
        field("监控路径").performTextInput("D:\\Games\nE:\\网吧\\存档")
        tap("保存监控设置")
        await { workspace.watch.optBoolean("enabled") }
        assertEquals(listOf("D:\\Games", "E:\\网吧\\存档"), workspace.watch.getJSONArray("paths").let { a -> (0 until a.length()).map(a::getString) })
        assertTrue(seen("PUT $root/watch"))
    }

    @Test fun addsEditsAndPausesRule() {
        open()
        page("概览", "目录同步", "/rules")
        field("名称").performTextInput("游戏更新")
        field("源目录").performTextInput("D:\\Games")
        // The surrounding spaces are trimmed before saving, and this target is stored with
        // target_device_id 12, as the checks below show.
        field("收银台").performTextInput(" E:\\Games ")
        // Replacing the text, not appending to it, makes the interval exactly 60.
        field("同步间隔").performTextReplacement("60")
        tap("保存")
        await { workspace.rules.size == 1 }
        // The test keeps this JSONObject and later waits on its fields, so it relies on the
        // workspace updating the same object in place when the rule is edited.
        val rule1 = workspace.rules.values.first()
        assertEquals(60, rule1.getInt("interval_seconds"))
        // An interval typed for another rule does not carry into the edit.
        field("同步间隔").performTextReplacement("120")
        assertEquals("E:\\Games", rule1.getJSONArray("targets").getJSONObject(0).getString("target_path"))
        assertEquals(12L, rule1.getJSONArray("targets").getJSONObject(0).getLong("target_device_id"))
        shown("编辑")
        tap("编辑")
        field("名称").performTextReplacement("游戏更新二")
        tap("保存")
        await { rule1.getString("name") == "游戏更新二" }
        // The edit kept 60 even though 120 had been typed into the form before 编辑 was tapped.
        assertEquals(60, rule1.getInt("interval_seconds"))
        assertTrue(seen("PUT $root/rules/${rule1.getLong("id")}"))
        shown("游戏更新二")
        tap("暂停")
        await { rule1.getString("status") == "paused" }
        shown("状态：paused")
    }

    @Test fun deletesRuleAfterConfirmation() {
        // The rule is created by calling handle directly before login, so it is already in the
        // workspace when the page first loads. Its targets use device_id and path.
        val config = JSONObject().put("name", "旧规则").put("source_device_id", 11).put("source_path", "D:\\Old")
            .put("targets", JSONArray().put(JSONObject().put("device_id", 12).put("path", "D:\\Old")))
        StandIns.enterprise.handle("POST", "$root/rules", null, JSONObject().put("version", 0).put("config", config))
        open()
        page("概览", "目录同步", "/rules")
        shown("旧规则")
        tap("删除")
        rule.onNodeWithText("确定删除“旧规则”？").assertExists()
        // Before confirmation the rule is still stored; only "确认删除" sends the DELETE.
        assertEquals(1, workspace.rules.size)
        rule.onNodeWithText("确认删除").performClick()
        await { workspace.rules.isEmpty() }
        // Only the prefix is checked, because the test does not know the id that handle assigned.
        assertTrue(seen("DELETE $root/rules/"))
        await { rule.onAllNodesWithText("旧规则").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun checksForUpgrade() {
        open()
        page("概览", "自动升级", "/upgrade")
        rule.onNodeWithText("状态：idle").assertExists()
        tap("检查升级")
        // The upgrade check goes through POST …/operations, and the new status and version come
        // back from StandIns.enterprise.
        shown("状态：update_available 1.8.0")
        assertTrue(seen("POST $root/operations"))
    }

    @Test fun switchesDetailedCollection() {
        open()
        page("概览", "详细采集", "/collectors")
        tap("启用详细采集")
        // The button label switches between 启用 and 停用 according to workspace.detail, which is
        // checked before each label.
        await { workspace.detail }
        shown("停用详细采集")
        tap("停用详细采集")
        await { !workspace.detail }
        shown("启用详细采集")
    }

    @Test fun enterprisePathRules() {
        // Accepted: a drive letter in either case, then a backslash and at least one name; names
        // may contain spaces and dots.
        listOf("C:\\Games", "d:\\网吧\\存档", "E:\\a b\\c.d").forEach { assertTrue(it, EnterprisePath.valid(it)) }
        // Rejected, in order: a bare root or bare drive; forward slashes; a non-letter drive; a
        // missing colon; an empty segment; a trailing backslash; "." or ".." segments; the
        // characters : / * ? < | %; and the control characters tab and NUL.
        listOf(
            "C:\\", "C:", "C:/Games", "1:\\Games", "CC\\Games", "C:\\a\\\\b", "C:\\a\\", "C:\\a\\.\\b", "C:\\..",
            "C:\\a:b", "C:\\a/b", "C:\\a*b", "C:\\a?b", "C:\\a<b", "C:\\a|b", "C:\\a%b", "C:\\a\tb", "C:\\a\u0000b",
        ).forEach { assertFalse(it, EnterprisePath.valid(it)) }
    }
}
