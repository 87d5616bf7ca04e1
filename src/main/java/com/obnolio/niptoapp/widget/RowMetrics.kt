/*
 * Fixed task-row sizes for the three widget families; SMALL has no emoji tile and egg false, and
 * every measure grows from SMALL to LARGE.
 */
package com.obnolio.niptoapp.widget

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Task row geometry per family: row [height], side paddings, emoji [tile] (0 = none), [gap]s,
 * [title] size in sp, whether the points pill shows, and the [check] circle size.
 */
enum class RowMetrics(
    val height: Int,
    val start: Dp,
    val end: Dp,
    val tile: Int,
    val gap: Dp,
    val title: Float,
    val egg: Boolean,
    val check: Int,
) {
    SMALL(30, 8.dp, 8.dp, 0, 6.dp, 12.5f, false, 18),
    MEDIUM(36, 8.dp, 10.dp, 24, 8.dp, 13f, true, 20),
    LARGE(44, 10.dp, 12.dp, 30, 10.dp, 14f, true, 22),
    ;

    /**
     * Pill spacing is shared by all families rather than stored per entry.
     */
    companion object {
        /** Space before and after the points pill. */
        val PILL_LEAD = 6.dp
        val PILL_TRAIL = 8.dp
    }
}
