package com.obnolio.niptoapp.widget

/** A day's `index` together with the times of the next and next-week entries. */
data class DayPayload(
  val index: Int,
  val nextAt: Double,
  val nextWeekAt: Double,
)
