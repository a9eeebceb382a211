/*
 * Launches MainActivity under Robolectric and checks two ways the app starts. A plain launch must
 * show the login form and load the recent connections already saved in shared preferences. An
 * ACTION_SEND launch must copy the shared file into the controller's local files. Each test opens
 * its own ActivityScenario and closes it through use, and the empty compose rule finds whichever
 * activity is running.
 */
package com.zenrelix.remote

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInsRule

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * A lower order makes a rule the outer one, so StandInsRule is set up before the compose rule
     * and torn down after it.
     */
    @get:Rule(order = 0) val standIns = StandInsRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test fun startsOnTheLoginForm() {
        // Recent connections saved by an earlier run.
        RuntimeEnvironment.getApplication().getSharedPreferences("zenrelix", 0).edit()
            .putString("recent_conns", """[{"target":"200000002","pw":"","real_id":"200000002","last_at":1}]""").commit()
        // The launch follows the commit(), whose write is synchronous, so the saved list is on
        // disk before the controller first reads it.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("登  录").assertIsDisplayed()
            // The activity and the foreground service share the application's one controller.
            scenario.onActivity { assertSame((it.application as ZenreLixApplication).controller, it.controller) }
            // Only the target of each recent entry is compared, so the empty pw and the last_at of
            // 1 in the saved JSON have no effect here.
            scenario.onActivity { assertEquals(listOf("200000002"), it.controller.recents.map { r -> r.target }) }
        }
    }

    @Test fun importsAFileSharedFromAnotherApp() {
        val app = RuntimeEnvironment.getApplication()
        val bytes = "共享进来的文件".toByteArray()
        // The file sits under filesDir/clipboard because getUriForFile only maps files inside the
        // paths that the provider with the "<package>.files" authority declares, and it throws for
        // any other file.
        val source = File(app.filesDir, "clipboard/共享.txt").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // This is the usual share form: ACTION_SEND with the content URI in EXTRA_STREAM, aimed at
        // MainActivity.
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(app, "${app.packageName}.files", source))
        ActivityScenario.launch<MainActivity>(share).use { scenario ->
            lateinit var files: MobileFiles
            // The files object is taken out on the activity thread, so the wait below can poll it
            // without going back through onActivity.
            scenario.onActivity { files = it.controller.files }
            // The import reports on the main looper, which the wait runs.
            rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); files.local.any { it.name == "共享.txt" } }
            // The bytes are compared as well as the name, so a copy that created the file with
            // other content would fail.
            assertArrayEquals(bytes, files.local.first { it.name == "共享.txt" }.file.readBytes())
        }
    }
}
