/*
 * Builds the widget's display text from string resources, filling %{name} placeholders through t,
 * which most methods here call. Point counts pick a singular or plural resource by magnitude, and
 * tierName, more, doneCount and the freshness helpers each choose one resource per case before
 * filling it. heroSegments picks a template from the hero's kind, fills in points, tier and name,
 * and splits the result into segments so the points value can be styled apart. heroText joins
 * those segments back into plain text.
 */
package com.obnolio.niptoapp.widget

import android.content.Context
import androidx.annotation.StringRes
import com.obnolio.niptoapp.R
import java.util.Locale

/**
 * The widget's copy, read from the context's resources.
 */
class WidgetStrings(private val context: Context) {

    val locale: Locale
        get() = context.resources.configuration.locales[0]

    fun t(
        @StringRes id: Int,
        vararg params: Pair<String, String>,
    ): String {
        var s = context.getString(id)
        // Each param replaces every occurrence of its placeholder, in param order; placeholders
        // with no matching param stay in the text as written.
        for ((name, value) in params) s = s.replace("%{$name}", value)
        return s
    }

    fun points(count: Int): String = t(pointsId(count), "count" to count.toString())

    /**
     * The unit alone, without the count.
     */
    fun pointsUnit(count: Int): String = t(pointsId(count)).replace("%{count}", "").trim()

    /**
     * Magnitude decides, so both 1 and -1 take the singular resource, while 0 and every other
     * count take the plural one.
     */
    private fun pointsId(count: Int): Int = if (kotlin.math.abs(count) == 1) R.string.obnolio_widget_pt_count else R.string.obnolio_widget_pts_count

    fun tierName(tier: Tier): String = t(
        when (tier) {
            Tier.NOVICE -> R.string.obnolio_widget_sad
            Tier.APPRENTI -> R.string.obnolio_widget_focused
            Tier.PRO -> R.string.obnolio_widget_happy
        },
    )

    fun left(count: Int): String = t(R.string.obnolio_widget_left, "count" to count.toString())

    /**
     * Only exactly 1 uses the count-free resource; 0 and negative counts go to the many form.
     */
    fun more(count: Int): String = if (count == 1) {
        t(R.string.obnolio_widget_more_one)
    } else {
        t(R.string.obnolio_widget_more_many, "count" to count.toString())
    }

    fun doneCount(count: Int): String = if (count == 1) {
        t(R.string.obnolio_widget_done_one)
    } else {
        t(R.string.obnolio_widget_done_many, "count" to count.toString())
    }

    fun ago(freshness: Freshness): String? = when (freshness) {
        // Null here makes updated return null as well.
        Freshness.Fresh -> null
        is Freshness.Minutes -> t(R.string.obnolio_widget_ago_minutes, "count" to freshness.count.toString())
        is Freshness.Hours -> t(R.string.obnolio_widget_ago_hours, "count" to freshness.count.toString())
    }

    /**
     * The whole "updated {ago}" line, or null when the state is fresh.
     */
    fun updated(freshness: Freshness): String? = ago(freshness)?.let { t(R.string.obnolio_widget_updated_ago, "ago" to it) }

    /**
     * Uppercases in the widget's own locale.
     */
    fun upper(text: String): String = text.uppercase(locale)

    /**
     * The hero line as segments, the points segment marked for highlighting.
     */
    fun heroSegments(hero: Hero): List<PhraseSegment> {
        val key = when {
            // A leading hero with zero points gets the race-start text instead of the leading
            // text; kinds not listed fall back to the race title.
            hero.kind == "leading" && hero.points == 0 -> R.string.obnolio_widget_hero_race_start
            else -> when (hero.kind) {
                "race" -> R.string.obnolio_widget_hero_race_title
                "start" -> R.string.obnolio_widget_hero_race_start
                "leading" -> R.string.obnolio_widget_hero_leading
                "leadBy" -> R.string.obnolio_widget_hero_lead_by
                "tiedWith" -> R.string.obnolio_widget_hero_tied_with
                "toTier" -> R.string.obnolio_widget_hero_to_tier
                "behind" -> R.string.obnolio_widget_hero_behind
                "keep" -> R.string.obnolio_widget_objective_keep
                "ahead" -> R.string.obnolio_widget_objective_ahead
                "dayDone" -> R.string.obnolio_widget_objective_day_done
                "regain" -> R.string.obnolio_widget_objective_regain
                "climb" -> R.string.obnolio_widget_objective_climb
                "finish" -> R.string.obnolio_widget_objective_finish
                "done" -> R.string.obnolio_widget_hero_objective_done
                "exceeded" -> R.string.obnolio_widget_objective_exceeded_hero
                else -> R.string.obnolio_widget_hero_race_title
            }
        }
        // No params are passed, so the placeholders survive for the split below.
        val template = t(key)

        // A non-breaking space keeps the count and its unit on one line.
        val values = mapOf(
            "points" to points(hero.points).replace(" ", "\u00A0"),
            "tier" to (hero.tier?.let { tierName(it) } ?: ""),
            "name" to (hero.name ?: ""),
        )

        // Splits the template at each %{token}: text before the token becomes a plain segment, and
        // the token's value becomes a segment marked strong only for points. For "Lead by
        // %{points}!", if points(5) reads "5 pts", this gives "Lead by ", then a strong "5 pts",
        // then "!".
        val out = mutableListOf<PhraseSegment>()
        var rest = template
        while (true) {
            val open = rest.indexOf("%{")
            val close = if (open >= 0) rest.indexOf("}", open) else -1
            // A %{ with no closing brace ends the scan, leaving it and everything after it as
            // plain text.
            if (open < 0 || close < 0) break
            if (open > 0) out += PhraseSegment(rest.substring(0, open), strong = false)
            val token = rest.substring(open + 2, close)
            // Unknown tokens become empty segments instead of staying literal.
            out += PhraseSegment(values[token] ?: "", strong = token == "points")
            rest = rest.substring(close + 1)
        }
        if (rest.isNotEmpty()) out += PhraseSegment(rest, strong = false)
        return out
    }

    fun heroText(hero: Hero): String = heroSegments(hero).joinToString("") { it.text }
}
