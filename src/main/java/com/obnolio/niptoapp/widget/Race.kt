/*
 * Ranks the user's week score into a Tier and a Hero message, either among race rows or against an
 * objective's daily pace; both are pure functions that return a Ranked, with the target filled
 * only for objectives.
 */
package com.obnolio.niptoapp.widget

/** Local ranking: the tier and hero from the race rows or from the objective. */
object Race {
    /** A ranking; [target] is the objective's, shown as "score/target". */
    data class Ranked(val tier: Tier, val hero: Hero, val target: Int? = null)

    /**
     * Ranks the own row, at [weekScore], among [rows]; null without an own row. First is PRO, last
     * NOVICE, anything between APPRENTI; the hero names the nearest row.
     */
    fun team(rows: List<RaceRow>, weekScore: Int): Ranked? {
        if (rows.none { it.me }) return null
        val others = rows.filterNot { it.me }
        /**
         * An all-zero race, including an own row alone at zero, gives the start hero; an own row
         * alone above zero falls through to PRO and leading.
         */
        if (weekScore == 0 && others.all { it.score == 0 }) return Ranked(Tier.NOVICE, Hero("start", 0, null, null))
        /**
         * The own row's stored score is ignored; weekScore is what gets ranked. Example: 20 among
         * 30 and 10 gives above 30 and below 10, so APPRENTI, behind by 10.
         */
        val above = others.filter { it.score > weekScore }.minByOrNull { it.score }
        val tied = others.firstOrNull { it.score == weekScore }
        val below = others.filter { it.score < weekScore }.maxByOrNull { it.score }
        val tier = when {
            // A tie at the top still counts as PRO, since nobody is strictly above.
            above == null -> Tier.PRO
            below == null -> Tier.NOVICE
            else -> Tier.APPRENTI
        }
        val hero = when {
            above != null -> Hero("behind", above.score - weekScore, null, above.name)
            tied != null -> Hero("tiedWith", 0, null, tied.name)
            below != null -> Hero("leadBy", weekScore - below.score, null, below.name)
            else -> Hero("leading", weekScore, null, null)
        }
        return Ranked(tier, hero)
    }

    /** Ranks [weekScore] against the objective's pace on day [dayIndex]. */
    fun objective(objective: ObjectivePayload, dayIndex: Int, weekScore: Int): Ranked {
        val target = objective.target
        val hero = when {
            // Reaching the target is checked before the day index, so the arrival day matters only
            // while the score is short of it.
            weekScore > target -> Hero("exceeded", weekScore - target, null, null)
            weekScore == target -> Hero("done", 0, null, null)
            dayIndex >= objective.arrivalDay -> Hero("finish", target - weekScore, null, null)
            weekScore >= objective.expectedTonight -> Hero("dayDone", 0, null, null)
            weekScore > objective.expected -> Hero("ahead", weekScore - objective.expected, null, null)
            weekScore == objective.expected -> Hero("keep", objective.expectedTonight - weekScore, null, null)
            else -> Hero("regain", objective.expected - weekScore, null, null)
        }
        val thresholds = Thresholds(apprenti = objective.expected, pro = objective.expectedTonight)
        val tier = Tier.entries.lastOrNull { weekScore >= thresholds.gate(it) } ?: Tier.NOVICE
        return Ranked(tier, hero, target)
    }
}
