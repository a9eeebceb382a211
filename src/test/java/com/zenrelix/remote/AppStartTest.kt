package com.zenrelix.remote

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheLoginForm() {
        rule.onNodeWithText("登  录").assertIsDisplayed()
        // The activity and the foreground service share the application's one controller.
        assertSame((rule.activity.application as ZenreLixApplication).controller, rule.activity.controller)
    }
}
