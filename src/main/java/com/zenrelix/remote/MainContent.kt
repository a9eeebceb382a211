/*
 * Draws the app's main screen from the state held by the activity's controller. A row of
 * connections sits above either the active session screen or the netbar home screen, and a file
 * center panel is drawn over them while the controller marks it visible. A notification permission
 * request runs each time the session changes. The first folding feature reported by the window
 * layout is passed to the session screen.
 */
package com.zenrelix.remote

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker

class MainContent(private val activity: MainActivity) {
    @Composable
    fun Content() {
        Surface(Modifier.fillMaxSize()) {
            // The permission result callback is empty, so nothing here reacts to whether the
            // permission was granted.
            val notificationPermissionLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.RequestPermission(),
                onResult = { }
            )
            activity.controller.let {
                // The effect is keyed on the session, so it reruns and asks again whenever the
                // session value changes, including when it becomes null.
                LaunchedEffect(it.session) {
                    activity.requestNotificationPermission(
                        notificationPermissionLauncher
                    )
                }
                // remember keeps one layout-info flow across recompositions, and collectAsState
                // starts from null, so the folding feature is null until the first layout emits.
                val foldingFeature = remember {
                    WindowInfoTracker.getOrCreate(activity)
                        .windowLayoutInfo(activity)
                }.collectAsState(null).value
                    ?.displayFeatures
                    ?.mapNotNull { it as? FoldingFeature }
                    ?.firstOrNull()
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    if (it.connections.isNotEmpty()) {
                        LazyRow {
                            connectionItems(it)
                        }
                    }
                    // Keying on the call id discards the session screen's remembered state
                    // whenever a different call starts.
                    key(it.session?.callId) {
                        if (it.session != null) {
                            SessionScreen(
                                controller = it,
                                foldingFeature = foldingFeature
                            )
                        } else {
                            // With no session, netbar must be non-null or this throws.
                            NetbarHomeScreen(it.netbar!!, it)
                        }
                    }

                }
                // FileCenter is placed after the Column inside the Surface, so it is drawn above
                // the column's content.
                if (it.filesVisible) {
                    FileCenter(
                        it.files,
                        it.connections,
                        it.fileCenterSendToComputer(),
                        it.fileCenterBrowseComputer(),
                        it.fileCenterForwardToComputer(),
                        it.fileCenterDismiss()
                    )
                }
            }
        }
    }
}
