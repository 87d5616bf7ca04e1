package com.obnolio.niptoapp.widget

/**
 * Everything a widget screen needs to render.
 */
data class WidgetState(
    val nowMs: Long,
    val signedIn: Boolean,
    /** Premium entitlement. Together with [signedIn] it decides [interactive]. */
    val isPremium: Boolean,
    val tasks: List<WidgetTask>,
    val done: List<DoneTask>,
    val score: Int,
    val objectiveTarget: Int?,
    val tier: Tier,
    val hero: Hero?,
    val streak: StreakPayload?,
    val freshness: Freshness = Freshness.Fresh,
    /** Whether the day is planned at all. */
    val planned: Boolean = true,
) {
    val isObjective: Boolean get() = objectiveTarget != null

    /**
     * A signed-out user is never reported as unconfigured; only a signed-in user without a planned
     * day is.
     */
    val nothingConfigured: Boolean get() = signedIn && !planned

    /**
     * A missing streak, a zero count and a paused streak all count as idle.
     */
    val streakIdle: Boolean get() = streak == null || streak.n == 0 || streak.paused

    /** True only for a signed-in premium user. */
    val interactive: Boolean get() = isPremium && signedIn
}
