/*
 * Splits a task count into rows shown and a hidden count for an available height.
 */
package com.obnolio.niptoapp.widget

/** How many task rows fit a height. */
object RowFit {
    /** Height of the "N more" line. */
    const val MORE = 18f

    data class Fit(val shown: Int, val more: Int)

    /** All [count] rows when they fit [room]; otherwise the "N more" line is paid for first. */
    fun fit(count: Int, rowHeight: Int, room: Float): Fit {
        if (count * rowHeight <= room) return Fit(count, 0)
        /**
         * Example: 5 rows of 30 in 100 overflow; (100 − 18) / 30 floors to 2 shown, 3 more.
         */
        val shown = ((room - MORE) / rowHeight).toInt().coerceIn(0, count)
        return Fit(shown, count - shown)
    }
}
