/*
 * Shows composable content in one pane of a foldable screen, or across the whole area when there
 * is no fold. It finds the hosting Activity, collects its window layout updates and takes the
 * override fold or else the first folding feature. It converts the fold's window bounds into this
 * area's own coordinates, then passes them to AdaptiveWorkspace.split and uses the first pane of
 * the result. The area's origin and size come from the last layout pass, so the split only starts
 * working from the second composition onward.
 */
package com.zenrelix.remote

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import kotlin.math.roundToInt

private fun Context.enterpriseActivity(): Activity? {
    var current: Context? = this
    while (current != null) {
        if (current is Activity) return current
        // The identity check stops the loop when a wrapper returns itself as its base, which would
        // otherwise spin forever.
        current = (current as? ContextWrapper)?.baseContext?.takeIf { it !== current }
    }
    return null
}

@Composable
fun EnterpriseAdaptiveArea(
    foldOverride: FoldingFeature? = null,
    content: @Composable () -> Unit
) {
    val activity = LocalContext.current.enterpriseActivity()
    // Keyed on the activity so the flow is not rebuilt on every recomposition.
    val layoutFlow = remember(activity) { activity?.let { WindowInfoTracker.getOrCreate(it).windowLayoutInfo(it) } }
    // Without an activity, a fixed null state leaves the fold null unless an override is given.
    val layoutState: State<WindowLayoutInfo?> = layoutFlow?.collectAsState(null)
        ?: remember { mutableStateOf<WindowLayoutInfo?>(null) }
    val layout by layoutState
    val fold = foldOverride ?: layout?.displayFeatures.orEmpty().filterIsInstance<FoldingFeature>().firstOrNull()
    var origin by remember { mutableStateOf(Offset.Zero) }
    var size by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    // For example, at density 2.0 this is 320 px.
    val minPane = with(density) { 160.dp.roundToPx() }
    // Fold bounds are window coordinates; subtracting the origin makes them local, e.g. a hinge at
    // left 1080 with origin x 40 becomes 1040.
    val pane = fold?.let {
        AdaptiveWorkspace.split(
            width = size.width,
            height = size.height,
            hinge = WorkspacePane(
                left = it.bounds.left - origin.x.roundToInt(),
                top = it.bounds.top - origin.y.roundToInt(),
                right = it.bounds.right - origin.x.roundToInt(),
                bottom = it.bounds.bottom - origin.y.roundToInt()
            ),
            horizontal = it.orientation == FoldingFeature.Orientation.HORIZONTAL,
            halfOpened = it.state == FoldingFeature.State.HALF_OPENED,
            separating = it.isSeparating,
            minPane = minPane
        )?.first
    }
    Box(
        modifier = Modifier.fillMaxSize().onGloballyPositioned {
            // Writing this state recomposes the function with the real origin and size; until
            // then, size is zero.
            origin = it.positionInWindow()
            size = it.size
        },
        contentAlignment = Alignment.TopStart
    ) {
        // Clipping keeps pane content from drawing over the hinge or the other pane.
        Box(
            modifier = Modifier.inRect(pane?.let { IntRect(it.left, it.top, it.right, it.bottom) })
                .clipToBounds(),
            contentAlignment = Alignment.TopStart
        ) { content() }
    }
}

/** Places the content at [rect] with its size, inside the parent's bounds; fills the parent when null. */
private fun Modifier.inRect(rect: IntRect?): Modifier = if (rect == null) fillMaxSize() else layout { measurable, constraints ->
    val placeable = measurable.measure(Constraints.fixed(rect.width, rect.height))
    // Takes the parent's full size and offsets the content to the pane's top-left corner.
    layout(constraints.maxWidth, constraints.maxHeight) { placeable.place(rect.left, rect.top) }
}
