package com.zenrelix.remote

object AdaptiveWorkspace {
    /**
     * Splits the workspace around a device fold/hinge into two panes: top/bottom for a
     * horizontal separator, otherwise left/right with the larger side first. Returns null
     * when the size is empty, the device is neither half-opened nor separating, or a pane
     * would be smaller than [minPane].
     */
    fun split(
        width: Int,
        height: Int,
        hinge: WorkspacePane,
        horizontal: Boolean,
        halfOpened: Boolean,
        separating: Boolean,
        minPane: Int,
    ): Pair<WorkspacePane, WorkspacePane>? {
        // Empty size or a device that is neither half-opened nor separating gives no split.
        if (width <= 0 || height <= 0 || (!halfOpened && !separating)) return null
        val leftBoundary = hinge.left.coerceIn(0, width)
        // Each far edge is clamped to at least its near edge, so the hinge never has negative size
        // and no pane overlaps it.
        val rightBoundary = hinge.right.coerceIn(leftBoundary, width)
        val topBoundary = hinge.top.coerceIn(0, height)
        val bottomBoundary = hinge.bottom.coerceIn(topBoundary, height)
        return if (horizontal) {
            topBoundary.takeIf { it >= minPane && height - bottomBoundary >= minPane }?.let {
                WorkspacePane(0, 0, width, it) to
                    WorkspacePane(0, bottomBoundary, width, height)
            }
        } else {
            leftBoundary.takeIf { it >= minPane && width - rightBoundary >= minPane }?.let {
                // A tie keeps the left pane first, e.g. width 1000 with hinge 480..520 gives 480
                // on each side.
                if (leftBoundary >= width - rightBoundary) {
                    WorkspacePane(0, 0, leftBoundary, height) to
                        WorkspacePane(rightBoundary, 0, width, height)
                } else {
                    WorkspacePane(rightBoundary, 0, width, height) to
                        WorkspacePane(0, 0, leftBoundary, height)
                }
            }
        }
    }

    /**
     * A width of 600 dp or more, or landscape, uses the side rail.
     */
    fun sideRail(widthDp: Int, heightDp: Int) = widthDp >= 600 || widthDp > heightDp
}
