package com.obnolio.niptoapp.widget

/** Streak state shown by the widget. */
data class StreakPayload(
    val n: Int,      // current count
    val best: Int,   // personal best
    val paused: Boolean, // streak is paused
    val todayDone: Boolean,
)
