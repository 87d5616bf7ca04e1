/*
 * Pure tests of WidgetLogic: ranking in a race and against an objective, the objective target in
 * the shown state, and the roll of a held payload past the day and week boundaries.
 */
package com.obnolio.niptoapp.widget

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetLogicTest {
    /**
     * The own race row is at 0, but ranking uses the week score passed as score.
     */
    private fun team(score: Int, vararg others: Pair<String, Int>) =
        WidgetLogic.rank(payload(contract(score = score).race(0, *others)))

    @Test
    fun `the race ranks the own row at the week score`() {
        // 20 between 30 and 10: apprenti, 10 behind Ana.
        val between = team(20, "Ana" to 30, "Bob" to 10)
        assertEquals("apprenti", between.tier)
        assertEquals(HeroPayload("behind", 10, null, "Ana"), between.hero)
        val first = team(35, "Ana" to 30, "Bob" to 10)
        assertEquals("pro", first.tier)
        assertEquals(HeroPayload("leadBy", 5, null, "Ana"), first.hero)
        // The nearest row above 5 is Bob at 10, so behind by 5 names Bob.
        val last = team(5, "Ana" to 30, "Bob" to 10)
        assertEquals("novice", last.tier)
        assertEquals(HeroPayload("behind", 5, null, "Bob"), last.hero)
        // Tied with the top, nobody is above, so pro.
        val tied = team(30, "Ana" to 30, "Bob" to 10)
        assertEquals("pro", tied.tier)
        assertEquals("tiedWith", tied.hero!!.kind)
        assertEquals(HeroPayload("start", 0, null, null), team(0, "Ana" to 0).hero)
        // Without an own row the payload's own tier and hero stay.
        val noRace = payload(contract(score = 50))
        assertEquals(noRace, WidgetLogic.rank(noRace))
    }

    @Test
    fun `the objective ranks the score against the pace and gives the target`() {
        // Pace fixed at expected 40 by now and 50 by tonight, target 100, arrival on day 5; the
        // day index defaults to 2.
        fun objective(score: Int, dayIndex: Int = 2): WidgetPayload {
            val json = contract(score = score).put("kind", "objective").put(
                "objective",
                JSONObject().put("objective", 450).put("arrivalDay", 5).put("target", 100)
                    .put("expected", 40).put("expectedTonight", 50),
            )
            json.getJSONObject("day").put("index", dayIndex)
            return payload(json)
        }
        fun hero(score: Int, dayIndex: Int = 2) = WidgetLogic.rank(objective(score, dayIndex)).hero
        // 30 is 10 short of 40; at 40 the hero gives 10 still to go tonight; 45 is 5 ahead; 50
        // reaches tonight's pace.
        assertEquals(HeroPayload("regain", 10, null, null), hero(30))
        assertEquals(HeroPayload("keep", 10, null, null), hero(40))
        assertEquals(HeroPayload("ahead", 5, null, null), hero(45))
        assertEquals(HeroPayload("dayDone", 0, null, null), hero(50))
        // On arrival day the pace no longer counts: 60 leaves 40 to the target.
        assertEquals(HeroPayload("finish", 40, null, null), hero(60, dayIndex = 5))
        assertEquals(HeroPayload("done", 0, null, null), hero(100))
        assertEquals(HeroPayload("exceeded", 20, null, null), hero(120))
        // Below 40 novice, from 40 apprenti, from 50 pro.
        assertEquals(listOf("novice", "apprenti", "pro"), listOf(30, 45, 50).map { WidgetLogic.rank(objective(it)).tier })
        val state = WidgetLogic.state(objective(45), 0, signedIn = true)
        assertEquals(100, state.objectiveTarget)
        assertNull(WidgetLogic.state(payload(contract(score = 45)), 0, signedIn = true).objectiveTarget)
    }

    @Test
    fun `midnight rolls the day and the week boundary resets the week`() {
        // Midnight in epoch seconds.
        val midnight = 2_000_000.0
        val json = contract(task("a"), score = 30, nextAt = midnight).race(30, "Ana" to 20)
        json.getJSONObject("streak").put("todayDone", true)
        json.getJSONObject("day").put("nextWeekAt", midnight + 86_400)
        json.put("doneToday", org.json.JSONArray().put(JSONObject().put("uid", "d").put("value", 5)))
        // One millisecond past midnight rolls exactly one day.
        val day = WidgetLogic.rolled(payload(json), (midnight * 1000).toLong() + 1)
        // Index 2 becomes 3 and the next boundary moves a day on; the week boundary stays where it
        // was.
        assertEquals(DayPayload(3, midnight + 86_400, midnight + 86_400), day.day)
        assertTrue(day.tasks.single().isLate)
        assertEquals(emptyList<DoneTask>(), day.doneToday)
        // Today was done: the streak holds, and the new day starts not done.
        assertEquals(StreakPayload(2, 4, false, false), day.streak)
        assertEquals(30, day.weekScore)

        // At the week boundary itself the roll also resets the week: index 0, the next week
        // boundary one 604,800-second week later, and all scores zero.
        val week = WidgetLogic.rolled(payload(json), ((midnight + 86_400) * 1000).toLong())
        assertEquals(DayPayload(0, midnight + 2 * 86_400, midnight + 86_400 + 604_800), week.day)
        assertEquals(0, week.weekScore)
        assertEquals(listOf(0, 0), week.raceRows!!.map { it.score })
        assertEquals(0, week.streak!!.n)
        // With every row at zero the hero is the start one.
        assertEquals(HeroPayload("start", 0, null, null), week.hero)
        // Nothing rolls before midnight.
        assertEquals(payload(json), WidgetLogic.rolled(payload(json), (midnight * 1000).toLong() - 1))
    }
}
