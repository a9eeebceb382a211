/*
 * Each test logs in as alice, connects to one or more PCs by tapping their "连接" buttons, and then
 * works the file centre dialog or the terminal by tapping visible text. Progress is read from the
 * controller's state in ctl.files and ctl.session. Every wait first idles the main looper, so work
 * the app posts there actually runs. Results are checked against what StandIns.pc records
 * (uploads, desktop files, clipboard, console input) and against files under the activity's
 * filesDir. Activities the app starts, such as the document picker and share choosers, are read
 * and answered through Robolectric's shadows.
 */
package com.zenrelix.remote

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandIns
import stubs.StandInsRule

/** The file centre's jobs (files, clipboard) and the terminal, from the session toolbar against the PC stand-ins. */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    @get:Rule(order = 0) val standIns = StandInsRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so it always reads the controller of the activity that is current.
     */
    private val ctl get() = rule.activity.controller
    private val files get() = ctl.files
    private val pcA get() = StandIns.pc("200000002")
    private val board get() = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /** The controller lives in the Application: its sockets and threads would outlive this test. */
    @After fun shutDown() = rule.runOnUiThread { ctl.shutdown() }

    /** Waits, running the work the app posts to the main looper as it goes. */
    private fun await(what: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }

    /** Logs in as alice and connects to each PC (index of its "连接" button to peer id). */
    private fun connect(peers: List<Pair<Int, String>> = listOf(0 to "200000002")) {
        rule.onNodeWithText("用户名 / 手机号").performTextInput("alice")
        rule.onNodeWithText("密码").performTextInput("alice-pass")
        rule.onNodeWithText("登  录").performClick()
        // Login has finished once the home data holds at least one cafe.
        await { ctl.netbar?.cafes?.isNotEmpty() == true }
        peers.forEach { (index, peer) ->
            if (ctl.session != null) rule.onNodeWithText("返回列表").performClick()
            await { ctl.session == null }
            rule.onAllNodesWithText("连接")[index].performScrollTo().performClick()
            // A connection counts as ready only when the session is for the expected peer, its
            // console is supported and files can be transferred. Later steps need all three.
            await { ctl.session?.peerId == peer && ctl.session!!.console.supported && files.canTransfer }
        }
    }

    /** Connects, taps the toolbar's "文件与剪贴板" and waits for the PC's drive list. */
    private fun openFileCenter(peers: List<Pair<Int, String>> = listOf(0 to "200000002")) {
        connect(peers)
        rule.onNodeWithContentDescription("文件与剪贴板").performScrollTo().performClick()
        // At the top level the PC lists its drives, here only "C:".
        await { files.entries.map { it.name } == listOf("C:") }
    }

    /** Scrolls the file centre's list to a text and returns its node. */
    private fun show(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // Scrolls the dialog's list to the item first, so the lookup that follows finds it even
        // when it started off-screen.
        rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText(text, substring))
        return rule.onNodeWithText(text, substring)
    }

    /** Opens each folder in turn, as a user taps the PC's entries. */
    private fun openFolders(vararg names: String) = names.forEach { name ->
        show(name).performClick()
        // Waits until loading stops and the new folder has entries, before the next name is looked
        // up.
        await { !files.loading && files.entries.isNotEmpty() }
    }

    /** Puts a file on the phone as an earlier import would have. */
    private fun phoneFile(name: String, bytes: ByteArray): File =
        File(rule.activity.filesDir, "transfers/${UUID.randomUUID()}/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
            .also { files.reload() }

    private fun local(name: String) = files.local.firstOrNull { it.name == name }?.file

    /**
     * peek leaves the record in place, so repeated calls inside a wait keep returning the same
     * chooser. Any other started activity gives null.
     */
    private fun startedChooser(): Intent? = shadowOf(rule.activity).peekNextStartedActivity()?.takeIf { it.action == Intent.ACTION_CHOOSER }

    @Test fun importsAPhoneFile() {
        openFileCenter()
        val bytes = Random.nextBytes(100_000)
        val source = File(rule.activity.filesDir, "clipboard/导入.bin").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        show("浏览所有文件").performClick()
        // Taking the record removes it, and the result below is sent back for that same intent, as
        // if the user had picked the file.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val uri = FileProvider.getUriForFile(rule.activity, "${rule.activity.packageName}.files", source)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        await { local("导入.bin") != null }
        assertArrayEquals(bytes, local("导入.bin")!!.readBytes())
        // A substring match, because the row shows more than the bare name.
        show("导入.bin", substring = true).assertExists()
    }

    @Test fun browsesAFolderAndGoesUp() {
        openFileCenter()
        openFolders("C:", "Users")
        assertEquals("C:\\Users", files.path)
        assertEquals(listOf("Public"), files.entries.map { it.name })
        show("上一级").performClick()
        await { files.path == "C:\\" && files.entries.map { it.name } == listOf("Users") }
        show("上一级").performClick()
        await { files.path == "" && files.entries.map { it.name } == listOf("C:") }
    }

    @Test fun downloadsAPcFileAndOffersToOpenIt() {
        openFileCenter()
        openFolders("C:", "Users", "Public", "Desktop")
        show("报表.txt").performClick()
        rule.onNodeWithText("下载到手机").performClick()
        // Waits for both the downloaded copy and the chooser that offers to open it.
        await { local("报表.txt") != null && startedChooser() != null }
        assertArrayEquals(File(pcA.desktop, "报表.txt").readBytes(), local("报表.txt")!!.readBytes())
        // The chooser wraps an ACTION_VIEW intent for the downloaded file.
        val open = startedChooser()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, open.action)
    }

    @Test fun sendsAPhoneFileToThePc() {
        val bytes = Random.nextBytes(150_000)
        openFileCenter()
        phoneFile("发送.bin", bytes)
        show("发送到电脑 200000002").performScrollTo().performClick()
        await { pcA.uploads.any { it.name == "发送.bin" } }
        assertArrayEquals(bytes, File(pcA.desktop, "发送.bin").readBytes())
    }

    @Test fun receivesTheFilesSelectedOnThePc() {
        // With this path added, the PC reports two selected files; the other is 报表.txt on its
        // desktop.
        pcA.selection.add("C:\\Users\\Public\\Desktop\\资料\\说明.txt")
        openFileCenter()
        show("接收远端选中文件").performClick()
        await { files.selectionConfirmation.size == 2 }
        rule.onNodeWithText("确认传送文件").assertExists()
        rule.onNodeWithText("开始传输").performClick()
        await { local("报表.txt") != null && local("说明.txt") != null && startedChooser() != null }
        assertArrayEquals(File(pcA.desktop, "报表.txt").readBytes(), local("报表.txt")!!.readBytes())
        assertArrayEquals(File(pcA.desktop, "资料/说明.txt").readBytes(), local("说明.txt")!!.readBytes())
        // Two files are handed on together in one ACTION_SEND_MULTIPLE intent.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, startedChooser()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }

    @Test fun forwardsAFileFromOnePcToAnother() {
        // Gives A's copy its own content, so the check on B proves the bytes came from A.
        File(pcA.desktop, "报表.txt").writeText("电脑 A 的报表")
        // Button 0 connects 200000002 and button 2 connects 200000006, so the open session ends on
        // B; browsing then binds the file centre to A.
        openFileCenter(listOf(0 to "200000002", 2 to "200000006"))
        show("浏览电脑 200000002").performClick()
        await { files.boundPeerID == "200000002" && files.entries.isNotEmpty() }
        openFolders("C:", "Users", "Public", "Desktop")
        show("报表.txt").performClick()
        rule.onNodeWithText("转发到电脑 200000006").performClick()
        val pcB = StandIns.pc("200000006")
        await { pcB.uploads.any { it.name == "报表.txt" } }
        assertEquals("电脑 A 的报表", File(pcB.desktop, "报表.txt").readText())
    }

    @Test fun removesAPhoneCopy() {
        openFileCenter()
        val file = phoneFile("旧文件.txt", "x".toByteArray())
        show("移除手机副本").performClick()
        await { files.local.isEmpty() }
        // Removing the copy deletes its whole per-file folder, not just the file.
        assertFalse(file.parentFile!!.exists())
    }

    @Test fun syncsClipboardTextBothWaysAndImagesFromThePc() {
        openFileCenter()
        pcA.sendClipboardText("电脑上的文字")
        await { files.clipboard.text == "电脑上的文字" }
        show("复制电脑端内容到手机").performClick()
        assertEquals("电脑上的文字", board.primaryClip!!.getItemAt(0).text)
        board.setPrimaryClip(ClipData.newPlainText("t", "手机上的文字"))
        show("发送当前剪贴板").performClick()
        await { pcA.clipboard == "手机上的文字" }

        // An 8 × 6 PNG built in memory, so the image's bytes are known exactly.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        pcA.sendClipboardImage(png)
        await { files.clipboard.image != null }
        assertArrayEquals(png, files.clipboard.image!!.readBytes())
        show("复制电脑端内容到手机").performClick()
        // An image is put on the phone's clipboard as a URI, not as text, and that URI names the
        // stored image file.
        assertEquals(files.clipboard.image!!.name, board.primaryClip!!.getItemAt(0).uri.lastPathSegment)
    }

    @Test fun terminalEchoesACommand() {
        connect()
        rule.onNodeWithContentDescription("远端终端").performScrollTo().performClick()
        await { ctl.session!!.console.opened }
        // The trailing newline submits the command, and the PC receives the input exactly as
        // typed, newline included.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("echo 你好\n")
        await { ctl.session!!.console.output.contains("echo 你好") }
        assertEquals(listOf("echo 你好\n"), pcA.consoleInputs)
        rule.onNodeWithText("echo 你好", substring = true).assertExists()
    }
}
