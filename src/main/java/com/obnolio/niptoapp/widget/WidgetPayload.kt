/*
 * Decodes the widget's JSON into a WidgetPayload. parse feeds a JSONObject into from, which builds
 * every nested section. Fields read with getX throw when absent, and runCatching turns any throw
 * into a null payload. The remaining fields go through nullable helpers, some with defaults such
 * as false, 0 or an empty string.
 */
package com.obnolio.niptoapp.widget

import org.json.JSONObject

data class WidgetPayload(
    val tasks: List<WidgetTask>,
    val weekScore: Int?,
    val weekTarget: Int?,
    val isPremium: Boolean?,
    // ─── optionnels / additifs ───
    /** Version de schéma. */
    val v: Int?,
    val kind: String?,
    val tier: String?,
    /** {"kind":"tree","points":34,"tier":"C1","name":"Chêne"} */
    val hero: HeroPayload?,
    val streak: StreakPayload?,
    val doneToday: List<DoneTask>?,
    val raceRows: List<RaceRow>?,
    /** {"objective":450,"arrivalDay":22,"target":22,"expected":17,"expectedTonight":16} */
    val objective: ObjectivePayload?,
    val day: DayPayload?,
    val generatedAt: Double? = null,
    val forUid: String? = null,
    val planned: Boolean? = null,
) {
    companion object {
        /** Renvoie null si le JSON est absent ou ne se décode pas. */
        fun parse(json: String?): WidgetPayload? =
            json?.let { runCatching { from(JSONObject(it)) }.getOrNull() }

        private fun from(o: JSONObject): WidgetPayload {
            // tasks is the only required top-level key, since getJSONArray throws when it is
            // absent.
            val tasks = o.getJSONArray("tasks").objects().map(::task)
            return WidgetPayload(
                tasks = tasks,
                weekScore = o.int("weekScore"),
                weekTarget = o.int("weekTarget"),
                isPremium = o.bool("isPremium"),
                v = o.int("v"),
                kind = o.str("kind"),
                tier = o.str("tier"),
                hero = o.obj("hero")?.let {
                    // kind and points are required, so a hero without them discards the whole
                    // payload, not just the hero.
                    HeroPayload(
                        it.getString("kind"),
                        it.getInt("points"),
                        it.str("tier"),
                        it.str("name"),
                    )
                },
                streak = o.obj("streak")?.let {
                    // Only n is required; a missing best becomes 0 and missing flags become false.
                    StreakPayload(
                        it.getInt("n"),
                        it.int("best") ?: 0,
                        it.bool("paused") ?: false,
                        it.bool("todayDone") ?: false,
                    )
                },
                doneToday = o.arr("doneToday")?.objects()?.map(::done),
                raceRows = o.obj("race")?.arr("rows")?.objects()?.map {
                    // Each row needs an integer score; a row without a name keeps an empty string.
                    RaceRow(it.str("name").orEmpty(), it.getInt("score"), it.bool("me") ?: false)
                },
                objective = o.obj("objective")?.let {
                    ObjectivePayload(
                        it.getInt("objective"),
                        it.getInt("arrivalDay"),
                        it.getInt("target"),
                        it.getInt("expected"),
                        it.getInt("expectedTonight"),
                    )
                },
                day = o.obj("day")?.let {
                    // nextAt and nextWeekAt are read as doubles, like generatedAt.
                    DayPayload(it.getInt("index"), it.getDouble("nextAt"), it.getDouble("nextWeekAt"))
                },
                generatedAt = o.num("generatedAt"),
                forUid = o.str("forUid"),
                planned = o.bool("planned"),
            )
        }

        /**
         * Calls task directly with no runCatching, so a missing uid, taskUid or reminderUid throws
         * at the caller.
         */
        fun taskFrom(o: JSONObject): WidgetTask = task(o)

        private fun task(o: JSONObject) = WidgetTask(
            uid = o.getString("uid"),
            name = o.str("name").orEmpty(),
            emoji = o.str("emoji").orEmpty(),
            value = o.int("value"),
            taskUid = o.getString("taskUid"),
            reminderUid = o.getString("reminderUid"),
            isLate = o.bool("isLate") ?: false,
        )

        /**
         * Unlike task, taskUid may be null here and a missing value becomes 0.
         */
        private fun done(o: JSONObject) = DoneTask(
            uid = o.getString("uid"),
            taskUid = o.str("taskUid"),
            name = o.str("name").orEmpty(),
            emoji = o.str("emoji").orEmpty(),
            value = o.int("value") ?: 0,
        )
    }
}
