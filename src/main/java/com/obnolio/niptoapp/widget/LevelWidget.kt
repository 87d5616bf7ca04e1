/*
 * Renders the level home-screen widget with Glance. provideGlance first syncs the stored widget
 * state, then composes LevelContent inside WidgetTheme from the remembered state. Non-premium
 * users see only a premium prompt. Premium users see the dino bottom-right, the tier tag and
 * phrase top-left, and the age and streak labels bottom-left.
 */
package com.obnolio.niptoapp.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import com.obnolio.niptoapp.R

// ── The Glance widget ──────────────────────────────────────────────────────

class LevelWidget : GlanceAppWidget() {
    // Exact tells Glance to render at the actual provider size.
    override val sizeMode: SizeMode.Exact = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Sync the stored widget state before composing the content.
        ObnolioWidgets.sync(context)
        provideContent { WidgetTheme { LevelContent(rememberWidgetState()) } }
    }
}

@Composable
private fun LevelContent(state: WidgetState) {
    val strings = LocalStrings.current
    val size = LocalSize.current
    // The tap action differs with premium status, because openAction is passed isPremium.
    WidgetFrame(ObnolioWidgets.openAction(LocalContext.current, state.isPremium), 0.dp) {
        if (!state.isPremium) {
            Box(GlanceModifier.fillMaxSize().padding(14.dp)) {
                // A widget height of 81dp or less gives a mascot size of zero.
                PremiumPrompt(
                    strings.t(R.string.obnolio_widget_premium_level_prompt),
                    // Scales with the widget height, capped at 62.dp and never negative.
                    minOf(62f, (size.height.value - 28f - 8f - 45f) / MASCOT_RATIO).coerceAtLeast(0f).dp,
                    size = 12.5f,
                    lines = 3,
                    textWidth = null,
                )
            }
            // Ends the frame content early, so none of the premium layout is composed for
            // non-premium users.
            return@WidgetFrame
        }

        // Dino bottom-right, drawn beneath the text column.
        Box(
            GlanceModifier.fillMaxSize().padding(end = 6.dp, bottom = 2.dp),
            contentAlignment = Alignment.BottomEnd,
        ) { Dino(state.tier, 64.dp) }

        Column(GlanceModifier.fillMaxSize().padding(14.dp)) {
            LevelTag(state.tier, state.isObjective)
            val phrase = state.hero
            // The hero phrase takes priority. The signed-out text appears only when there is no
            // phrase. A signed-in user with no phrase sees just the tag.
            if (phrase != null) {
                Phrase(phrase, size = 15.5f, maxLines = 3, modifier = GlanceModifier.padding(top = 9.dp))
            } else if (!state.signedIn) {
                NText(
                    strings.t(R.string.obnolio_widget_signed_out),
                    size = 13f,
                    maxLines = 3,
                    modifier = GlanceModifier.padding(top = 9.dp),
                )
            }
        }

        // Uses the same 14dp padding as the text column, so the bottom labels line up on its left
        // edge.
        Box(GlanceModifier.fillMaxSize().padding(14.dp), contentAlignment = Alignment.BottomStart) {
            Column {
                AgeLabel(state.freshness, modifier = GlanceModifier.padding(bottom = 4.dp))
                // When there is no streak, only the age label is shown.
                state.streak?.let { FireLabel(it) }
            }
        }
    }
}
