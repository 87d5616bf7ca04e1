package com.obnolio.niptoapp.widget

/**
 * Width model for the widget top row, used to decide whether the freshness age text fits.
 * Glance offers no text measurement, so the width is estimated with a character-width model.
 */
internal object HeaderFit {

    // Width of one character in sp.
    private const val CHAR = 0.6f

    /** Estimated width of a single-line text item at [sizeSp]. */
    private fun text(s: String, sizeSp: Float) = s.length * sizeSp * CHAR

    /** Estimated width of the top row for [state]; [age] adds the age text + its separator. */
    fun width(strings: WidgetStrings, state: WidgetState, age: Boolean): Float {
        // With an objective target the score is followed by "/target", otherwise by the points
        // unit.
        val outOf = state.objectiveTarget?.let { "/$it" } ?: strings.pointsUnit(state.score)
        val badge = 12f + 16.464f + text(strings.tierName(state.tier), 11.5f) +
            (if (state.isObjective) 29f else 8f)
        // For example, score 12 at 15sp estimates 2 × 15 × 0.6 = 18.
        val pts = text(state.score.toString(), 15f) + 2f + text(outOf, 11.5f)
        val streak = state.streak?.let { 8f + text(it.n.toString(), 11.5f) + 24f } ?: 0f
        // When age is false or ago returns null, the age adds no width; the 6 covers its
        // separator.
        val ageWidth = if (age) strings.ago(state.freshness)?.let { 6f + text(it, 10.5f) } ?: 0f else 0f
        return badge + 8f + pts + 6f + ageWidth + streak
    }

    /** Show the age only if the row including it fits [available]. */
    fun showsAge(strings: WidgetStrings, state: WidgetState, available: Float) = width(strings, state, true) <= available
}
