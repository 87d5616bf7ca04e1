package com.obnolio.niptoapp.widget

/**
 * Data freshness of a [WidgetState]: how long ago it was confirmed and whether it is [stale].
 *
 * Exactly one state is active at a time: fresh, a count of minutes, or a count of hours.
 */
sealed interface Freshness {
    /** Just confirmed. */
    data object Fresh : Freshness

    /** Age counted in minutes. */
    data class Minutes(val count: Int) : Freshness

    /** Age counted in hours; this is the stale state. */
    data class Hours(val count: Int) : Freshness

    /** Whether this freshness crosses the stale (outdated) threshold. */
    val stale: Boolean get() = this is Hours
}
