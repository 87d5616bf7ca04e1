/*
 * Syncs stored widget data, then draws a task list whose layout depends on the widget's exact
 * size. Widgets under 200 dp wide use the small layout, widgets at least 230 dp tall use the large
 * one, and all others use the medium one. Users without premium get a premium prompt sized for the
 * same layout instead. Each layout subtracts its header, gaps and captions from the available
 * height in dp before RowFit decides how many rows to show. Each layout also has an empty state
 * with art and text for when there are no tasks.
 */
package com.obnolio.niptoapp.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import com.obnolio.niptoapp.R

// ── Your tasks ───────────────────────────────────────────────────────────

/** Task list widget. */
class TasksWidget : GlanceAppWidget() {
    /**
     * Exact mode makes LocalSize report the real widget size, which TasksContent needs to pick a
     * family and compute its height budget.
     */
    override val sizeMode = SizeMode.Exact
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Sync the widget data before rendering.
        ObnolioWidgets.sync(context)
        // The sync above is awaited first, so content is only provided after it returns.
        provideContent { WidgetTheme { TasksContent(rememberWidgetState()) } }
    }
}

/**
 * These are dp heights and gaps. Each one is used both as a modifier size and in the height
 * arithmetic below, so changing one keeps the two in step.
 */
private const val AFTER_HEADER = 10
private const val DONE_GAP = 12
private const val HEADER = 22
private const val HERO_BOTTOM = 12
private const val HERO_SIZE = 17f
const val MASCOT_RATIO = 1.1179488f
private const val TEXT_LINE = 1.2f

/** Art size in dp: the largest that fits [room] at the aspect [ratio], capped at [max] and never negative. */
private fun art(max: Float, room: Float, ratio: Float): Dp =
    minOf(max, room / ratio).coerceAtLeast(0f).dp

/** Checkbox action for a task row; null when the widget is not interactive. */
private fun checkAction(state: WidgetState): (WidgetTask) -> Action? = { task ->
    if (state.interactive) actionRunCallback<ToggleTaskAction>(actionParametersOf(ToggleTaskAction.todoKey to task.uid))
    else null
}

@Composable
private fun TasksContent(state: WidgetState) {
    val size = LocalSize.current
    // Width is tested first, so a 180×250 widget is SMALL even though it is tall, while 250×230 is
    // LARGE.
    val family = when {
        size.width < 200.dp -> Family.SMALL
        size.height >= 230.dp -> Family.LARGE
        else -> Family.MEDIUM
    }
    // Both budgets are plain dp values with 28 dp taken off, so a 250 dp tall widget gives room =
    // 222.
    val width = size.width.value - 28f
    val room = size.height.value - 28f
    val context = LocalContext.current
    WidgetFrame(ObnolioWidgets.openAction(context, state.isPremium)) {
        // The premium check comes before the family switch, so every size is gated the same way.
        if (!state.isPremium) {
            Premium(family, room)
        } else when (family) {
            Family.SMALL -> Small(state, room)
            Family.MEDIUM -> Medium(state, width, room)
            Family.LARGE -> Large(state, width, room)
        }
    }
}

@Composable
private fun Premium(family: Family, room: Float) {
    val strings = LocalStrings.current
    when (family) {
        // The art's height budget is room minus 8 dp and two 12.5-size lines at TEXT_LINE (15 dp
        // each), so room 60 leaves 22 dp, about 19.7 dp of art after the ratio.
        Family.SMALL -> PremiumPrompt(strings.t(R.string.obnolio_widget_premium_small_prompt), art(62f, room - 8f - 2 * 12.5f * TEXT_LINE, MASCOT_RATIO), 12.5f, 2, null)
        Family.MEDIUM -> PremiumPromptRow(strings.t(R.string.obnolio_widget_premium_tasks_prompt), art(76f, room, MASCOT_RATIO), 14f, 3)
        Family.LARGE -> PremiumPrompt(strings.t(R.string.obnolio_widget_premium_tasks_prompt), art(118f, room - 14f - 36f, MASCOT_RATIO), 15f, 2, 230.dp)
    }
}

@Composable
private fun Header(state: WidgetState, width: Float, showAge: Boolean = true) {
    // The age label needs both the caller's permission and HeaderFit agreeing that it fits the
    // given width.
    val label = showAge && HeaderFit.showsAge(LocalStrings.current, state, width)
    Row(GlanceModifier.fillMaxWidth().height(HEADER.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(GlanceModifier.defaultWeight(), verticalAlignment = Alignment.CenterVertically) {
            LevelTag(state.tier, state.isObjective)
            Box(GlanceModifier.padding(start = 8.dp)) {
                PointsLabel(state.score, state.objectiveTarget)
            }
        }
        if (label) AgeLabel(state.freshness, GlanceModifier.padding(start = 6.dp, end = 6.dp))
        // The streak label is drawn only when a streak exists.
        state.streak?.let { FireLabel(it) }
    }
}

/** Header for the small family: spikes in place of the level tag, and no age label. */
@Composable
private fun SmallHeader(state: WidgetState) {
    // This header uses the same HEADER height as Header, so Small's subtraction of HEADER stays
    // correct.
    Row(GlanceModifier.fillMaxWidth().height(HEADER.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(GlanceModifier.defaultWeight(), verticalAlignment = Alignment.CenterVertically) {
            Spikes(state.tier.level, 9.dp, Palette.tone(state.tier).hi)
            Box(GlanceModifier.padding(start = 6.dp)) {
                PointsLabel(state.score, state.objectiveTarget)
            }
        }
        state.streak?.let { FireLabel(it) }
    }
}

@Composable
private fun emptyTitle(state: WidgetState): String {
    val strings = LocalStrings.current
    return strings.t(
        when {
            !state.signedIn -> R.string.obnolio_widget_signed_out
            state.done.isEmpty() -> R.string.obnolio_widget_home_nothing_today
            else -> R.string.obnolio_widget_all_done
        },
    )
}

@Composable
private fun emptySub(state: WidgetState): String? {
    val strings = LocalStrings.current
    return when {
        // Signed-out users get no subtitle, and the other two branches mirror emptyTitle.
        !state.signedIn -> null
        state.done.isEmpty() -> strings.t(R.string.obnolio_widget_enjoy_day)
        else -> strings.doneCount(state.done.size)
    }
}

@Composable
private fun EmptyArtFor(state: WidgetState, maxWidth: Float, maxHeight: Float, room: Float) {
    // Both art sizes come from the same room, one at aspect 1.125 capped by maxWidth, the other at
    // FISHING_RATIO capped by maxHeight.
    EmptyArt(
        state.nothingConfigured,
        art(maxWidth, room, 1.125f),
        art(maxHeight, room, FISHING_RATIO),
    )
}

@Composable
private fun Small(state: WidgetState, room: Float) {
    Column(GlanceModifier.fillMaxSize()) {
        SmallHeader(state)
        if (state.tasks.isEmpty()) {
            Column(
                modifier = GlanceModifier.fillMaxSize().padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This takes off the 22 dp header, 4 dp top padding, 6 dp title padding and two 15
                // dp title lines, so room 122 leaves 60 and art of min(58, 60/1.125) ≈ 53.3 dp.
                EmptyArtFor(state, 58f, 68f, room - HEADER - 4f - 6f - 2 * 12.5f * TEXT_LINE)
                NText(
                    emptyTitle(state),
                    12.5f,
                    maxLines = 2,
                    center = true,
                    modifier = GlanceModifier.padding(top = 6.dp),
                )
            }
        } else {
            Gap(AFTER_HEADER.dp)
            val small = RowMetrics.SMALL
            // The rows get the room left below the header and the 10 dp gap, so room 122 leaves 90
            // dp.
            TaskRows(state.tasks, small, RowFit.fit(state.tasks.size, small.height, room - HEADER - AFTER_HEADER), checkAction(state))
        }
    }
}

@Composable
private fun Medium(state: WidgetState, width: Float, room: Float) {
    Column(GlanceModifier.fillMaxSize()) {
        Header(state, width)
        if (state.tasks.isEmpty()) {
            val sub = emptySub(state)
            Row(
                GlanceModifier.fillMaxSize().padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The art sits beside the text, so only the header comes off the height.
                EmptyArtFor(state, 64f, 80f, room - HEADER)
                Column(GlanceModifier.padding(start = 14.dp)) {
                    NText(emptyTitle(state), 13f, maxLines = 2)
                    if (sub != null) NText(sub, 11.5f, Palette.ink3, Weight.MEDIUM, modifier = GlanceModifier.padding(top = 2.dp))
                }
            }
        } else {
            Gap(AFTER_HEADER.dp)
            val medium = RowMetrics.MEDIUM
            TaskRows(state.tasks, medium, RowFit.fit(state.tasks.size, medium.height, room - HEADER - AFTER_HEADER), checkAction(state))
        }
    }
}

@Composable
private fun Large(state: WidgetState, width: Float, room: Float) {
    val strings = LocalStrings.current
    Column(GlanceModifier.fillMaxSize()) {
        // When the data is stale the age label is hidden, because the list caption below shows the
        // "updated" text instead.
        Header(state, width, showAge = !state.freshness.stale)
        Gap(AFTER_HEADER.dp)
        val hero = state.hero
        // The hero's full two-line height plus its bottom padding is reserved, matching the
        // padding given to Phrase.
        val heroHeight = if (hero != null) phraseHeight(HERO_SIZE, 2).value + HERO_BOTTOM else 0f
        if (hero != null) {
            Phrase(hero, HERO_SIZE, maxLines = 2, modifier = GlanceModifier.padding(start = 2.dp, end = 2.dp, bottom = HERO_BOTTOM.dp))
        }
        val body = room - HEADER - AFTER_HEADER - heroHeight
        if (state.tasks.isEmpty()) {
            val sub = emptySub(state)
            Box(modifier = GlanceModifier.fillMaxWidth().padding(horizontal = 2.dp)) {
                Separator()
            }
            Column(
                GlanceModifier.fillMaxSize().padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Here 31.2 is two 13-size title lines at TEXT_LINE, and 19.8 is one 11.5-size
                // subtitle line (13.8) plus its 6 dp top padding, taken off only when a subtitle
                // exists.
                EmptyArtFor(state, 92f, 112f, body - 7f - 6f - 31.2f - (if (sub != null) 19.8f else 0f))
                NText(emptyTitle(state), 13f, maxLines = 2, center = true, modifier = GlanceModifier.padding(top = 6.dp))
                if (sub != null) {
                    NText(sub, 11.5f, Palette.ink3, Weight.MEDIUM, modifier = GlanceModifier.padding(top = 6.dp))
                }
            }
        } else {
            val metrics = RowMetrics.LARGE
            // The caption's height is reserved before the rows are fitted.
            val listRoom = body - CAPTION_HEIGHT
            val fit = RowFit.fit(state.tasks.size, metrics.height, listRoom)
            val updated = if (state.freshness.stale) strings.updated(state.freshness) else null
            if (updated != null) {
                Caption(updated, "")
            } else {
                Caption(strings.t(R.string.obnolio_widget_today), strings.left(state.tasks.size))
            }
            TaskRows(state.tasks, metrics, fit, checkAction(state))
            // Done tasks get the whole rows left under the open list, below their own caption.
            val listHeight = fit.shown * metrics.height + if (fit.more > 0) RowFit.MORE else 0f
            val doneRoom = listRoom - listHeight - DONE_GAP - CAPTION_HEIGHT
            // Adding 0.5 lets a row count when it almost fits. With a 36 dp row, a doneRoom of
            // 71.6 gives 2 rows while 70 gives 1, capped at the number of done tasks.
            val doneShown = if (doneRoom > 0f) minOf(state.done.size, maxOf(0, ((doneRoom + 0.5f) / metrics.height).toInt())) else 0
            if (doneShown > 0) {
                Gap(DONE_GAP.dp)
                // The caption shows the total done count, which can be more than the rows drawn.
                Caption(strings.t(R.string.obnolio_widget_done_section), state.done.size.toString())
                DoneRows(state.done.take(doneShown), metrics)
            }
        }
    }
}
