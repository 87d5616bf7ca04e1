/*
 * Builds the Glance pieces of the home-screen widget: styled text, capsule labels, task rows,
 * artwork, premium prompts and the outer frame. Most text goes through NText, and capsules are a
 * shape drawable tinted by fill, so colours come from the caller rather than from the drawable.
 * The hero phrase bypasses Glance's Text: it inflates a RemoteViews layout holding two stacked
 * TextViews that receive the same text, each with the other layer's segments made transparent.
 * Task lists flow from TaskRows or DoneRows into RowGroup, then TaskLine; RowMetrics decides which
 * parts of a line appear and RowFit.Fit how many rows are drawn before a "more" label.
 */
package com.obnolio.niptoapp.widget

import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.obnolio.niptoapp.R

/** Épines allumées, une image par niveau. */
private val spikesOn =
    listOf(
        R.drawable.obnolio_widget_spikes_on_1,
        R.drawable.obnolio_widget_spikes_on_2,
        R.drawable.obnolio_widget_spikes_on_3,
    )

/** Épines éteintes, dessinées sous les allumées tant que le niveau n'est pas le dernier. */
private val spikesOff =
    listOf(
        R.drawable.obnolio_widget_spikes_off_1,
        R.drawable.obnolio_widget_spikes_off_2,
    )

/** Applique le texte, la taille (sp) et le nombre de lignes à un calque de la phrase. */
private fun phraseStyle(views: RemoteViews, id: Int, text: CharSequence, size: Float, maxLines: Int) {
    views.setTextViewText(id, text)
    views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, size)
    // setMaxLines is reached by method name through setInt, so the target view must expose
    // setMaxLines(int), which TextView does.
    views.setInt(id, "setMaxLines", maxLines)
}

/**
 * Wraps a colour into a tint filter; every tinted image and capsule in this file uses it.
 */
private fun tint(color: Int) = ColorFilter.tint(ColorProvider(color))

/**
 * Paints the shape drawable as background and tints it, so one capsule drawable serves every
 * colour.
 */
private fun GlanceModifier.fill(shape: Int, color: Int) = background(ImageProvider(shape), colorFilter = tint(color))

// ─── Typographie ────────────────────────────────────────────────────────────────────────────────────────────

/** Hauteur (dp) des légendes et des capsules. */
internal const val CAPTION_HEIGHT = 20

/** Rapport hauteur / largeur de l'image de pêche. */
internal const val FISHING_RATIO = 0.947245f

/** Hauteur d'une ligne de phrase, en multiple de la taille du texte. */
private const val PHRASE_LINE = 1.25f

/**
 * Single styling path for widget text: colour, size in sp, weight via Weight.font, start alignment
 * unless center is set. maxLines defaults to 1, so names are held to one line unless the caller
 * asks for more.
 */
@Composable
fun NText(
    text: String,
    size: Float,
    color: Int = Palette.ink,
    weight: Weight = Weight.BOLD,
    maxLines: Int = 1,
    center: Boolean = false,
    modifier: GlanceModifier = GlanceModifier,
) {
    Text(
        text = text,
        modifier = modifier,
        maxLines = maxLines,
        style =
            TextStyle(
                color = ColorProvider(color),
                fontSize = size.sp,
                fontWeight = weight.font,
                textAlign = if (center) TextAlign.Center else TextAlign.Start,
            ),
    )
}

/** Concatène les segments ; ceux que `visible` refuse restent en place mais transparents. */
private fun phraseLayer(
    segments: List<PhraseSegment>,
    visible: (PhraseSegment) -> Boolean,
): CharSequence {
    val builder = SpannableStringBuilder()
    for (segment in segments) {
        // The start is taken before appending, so a span covers exactly this segment.
        val start = builder.length
        builder.append(segment.text)
        if (!visible(segment)) {
            // Colour 0 is fully transparent, so hidden segments still take their width and wrap
            // identically on both layers. SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing
            // over the next appended segment. Example: plain A followed by strong B gives a base
            // layer showing A with B invisible, and an accent layer showing B with A invisible.
            builder.setSpan(ForegroundColorSpan(0), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
    // The builder is returned as is, keeping its spans.
    return builder
}

/**
 * Phrase du héros sur deux calques superposés : la base porte le texte courant, l'accent les
 * segments forts. Chaque calque garde tout le texte pour que les deux se recouvrent exactement.
 */
@Composable
fun Phrase(
    hero: Hero,
    size: Float,
    maxLines: Int,
    modifier: GlanceModifier = GlanceModifier,
) {
    val context = LocalContext.current
    // Segments are fetched once and fed to both layers, which is what keeps their text identical.
    val segments = LocalStrings.current.heroSegments(hero)
    val views =
        RemoteViews(context.packageName, R.layout.obnolio_widget_phrase).apply {
            phraseStyle(
                this,
                R.id.obnolio_widget_phrase_base,
                phraseLayer(segments, remember { { segment: PhraseSegment -> !segment.strong } }),
                size,
                maxLines,
            )
            phraseStyle(
                this,
                R.id.obnolio_widget_phrase_accent,
                phraseLayer(segments, remember { { segment: PhraseSegment -> segment.strong } }),
                size,
                maxLines,
            )
            // On API 31 and above each layer's text colour is set here; below that these calls are
            // skipped and the layers keep the colour they were inflated with. The transparent
            // spans hide segments either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setColorStateList(R.id.obnolio_widget_phrase_base, "setTextColor", Palette.ink)
                setColorStateList(R.id.obnolio_widget_phrase_accent, "setTextColor", Palette.accent)
            }
        }
    Box(modifier.fillMaxWidth()) {
        // The height comes from phraseHeight rather than measurement, so room is reserved for
        // maxLines even when the text wraps to fewer. Example: size 16 and 2 lines gives 16 × 1.25
        // × 2 = 40 dp.
        AndroidRemoteViews(views, GlanceModifier.fillMaxWidth().height(phraseHeight(size, maxLines)))
    }
}

@Composable
fun Spikes(
    level: Int,
    size: Dp,
    color: Int,
) {
    // The width is 2.183 × the height; at 8 dp the box is about 17.5 dp wide. Both images share
    // this modifier, so they overlap exactly inside the Box.
    val modifier = GlanceModifier.size(size * 2.183f, size)
    Box(modifier) {
        // level must be 1 to 3, since it indexes the lists at level - 1. Levels 1 and 2 draw the
        // matching off image at 0.22 alpha beneath the lit one; level 3 has no off image because
        // spikesOff holds only two entries.
        if (level < 3) {
            Image(
                ImageProvider(spikesOff[level - 1]),
                null,
                0.22f,
                modifier = modifier,
                colorFilter = tint(color),
            )
        }
        Image(
            ImageProvider(spikesOn[level - 1]),
            null,
            modifier,
            colorFilter = tint(color),
        )
    }
}

@Composable
fun LevelTag(
    tier: Tier,
    objective: Boolean,
) {
    // The tone gives a matching background and ink pair for the tier, used by both the capsule and
    // its content.
    val tone = Palette.tone(tier)
    Row(
        GlanceModifier
            .height(CAPTION_HEIGHT.dp)
            .padding(start = 7.dp, end = if (objective) 4.dp else 8.dp)
            .fill(R.drawable.obnolio_widget_capsule, tone.bg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spikes(tier.level, 8.dp, tone.ink)
        NText(
            LocalStrings.current.tierName(tier),
            11.5f,
            tone.ink,
            modifier = GlanceModifier.padding(start = 4.dp),
        )
        if (objective) {
            Image(
                ImageProvider(R.drawable.obnolio_widget_objective),
                null,
                GlanceModifier.padding(start = 5.dp).size(20.dp, 15.dp),
            )
        }
    }
}

@Composable
fun PointsLabel(
    score: Int,
    target: Int?,
) {
    val strings = LocalStrings.current
    Row(verticalAlignment = Alignment.Bottom) {
        NText(score.toString(), 15f)
        NText(
            target?.let { "/$it" } ?: strings.pointsUnit(score),
            11.5f,
            Palette.ink3,
            Weight.BOLD,
            modifier = GlanceModifier.padding(start = 2.dp, bottom = 1.dp),
        )
    }
}

@Composable
fun FireLabel(streak: StreakPayload) {
    // Série nulle ou en pause : capsule éteinte.
    val idle = streak.n == 0 || streak.paused
    Row(
        GlanceModifier
            .height(CAPTION_HEIGHT.dp)
            .padding(start = 7.dp, end = 8.dp)
            .fill(R.drawable.obnolio_widget_capsule, if (idle) Palette.fill else Palette.fireTint),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An idle streak dims the flame to 0.4 alpha and greys the count.
        Image(
            ImageProvider(R.drawable.obnolio_widget_fire),
            null,
            if (idle) 0.4f else 1f,
            modifier = GlanceModifier.size(13.dp),
        )
        NText(
            streak.n.toString(),
            11.5f,
            if (idle) Palette.ink4 else Palette.fireInk,
            modifier = GlanceModifier.padding(start = 4.dp),
        )
    }
}

@Composable
fun AgeLabel(
    freshness: Freshness,
    modifier: GlanceModifier = GlanceModifier,
) {
    // When ago returns null nothing is composed, so no space is taken.
    val text = LocalStrings.current.ago(freshness) ?: return
    NText(text, 10.5f, Palette.ink3, Weight.MEDIUM, modifier = modifier)
}

@Composable
fun CheckCircle(
    checked: Boolean,
    size: Int,
) {
    val modifier = GlanceModifier.size(size.dp)
    // The checked icon is drawn untinted; only the empty ring takes the checkRing tint.
    if (checked) {
        Image(ImageProvider(R.drawable.obnolio_widget_check_on), null, modifier)
    } else {
        Image(
            ImageProvider(R.drawable.obnolio_widget_check_ring),
            null,
            modifier,
            colorFilter = tint(Palette.checkRing),
        )
    }
}

@Composable
fun TaskTile(
    emoji: String,
    side: Int,
) {
    Box(
        GlanceModifier.size(side.dp).background(ImageProvider(R.drawable.obnolio_widget_tile)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            emoji.ifEmpty { "\u2714\ufe0f" },
            style = TextStyle(fontSize = (side * 10f / 19f).sp),
            maxLines = 1,
        )
    }
}

@Composable
fun EggPill(
    points: Int,
    done: Boolean,
) {
    Row(
        GlanceModifier
            .height(22.dp)
            .padding(horizontal = 8.dp)
            .fill(R.drawable.obnolio_widget_capsule, if (done) Palette.done else Palette.eggTint),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // done switches both the text colours and the egg drawable to their completed variants.
        NText("+$points", 12f, if (done) Palette.onDone else Palette.eggInk)
        Spacer(GlanceModifier.width(4.dp))
        Image(
            ImageProvider(if (done) R.drawable.obnolio_widget_egg_on_dark else R.drawable.obnolio_widget_egg),
            null,
            GlanceModifier.size(13.dp),
            ContentScale.Fit,
        )
    }
}

/** Point de retard. */
@Composable
fun LateDot() {
    // A 6 dp dot made from the tinted capsule drawable.
    Box(GlanceModifier.size(6.dp).fill(R.drawable.obnolio_widget_capsule, Palette.lateDot)) {}
}

@Composable
fun TaskLine(
    name: String,
    emoji: String,
    value: Int?,
    late: Boolean,
    metrics: RowMetrics,
    checked: Boolean,
    height: Int,
    action: Action?,
) {
    val modifier =
        GlanceModifier
            .fillMaxWidth()
            .height(height.dp)
            .padding(start = metrics.start, end = metrics.end)
    Row(
        if (action != null) modifier.clickable(action) else modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A tile size of 0 drops both the tile and its gap.
        if (metrics.tile > 0) {
            TaskTile(emoji, metrics.tile)
            Spacer(GlanceModifier.width(metrics.gap))
        }
        // The late dot shows only on unchecked rows.
        if (late && !checked) {
            LateDot()
            Spacer(GlanceModifier.width(5.dp))
        }
        // defaultWeight lets the name take the remaining width, pushing the pill and the check
        // circle to the end.
        NText(name, metrics.title, weight = Weight.MEDIUM, modifier = GlanceModifier.defaultWeight())
        // The egg pill needs both metrics.egg and a non-null value.
        val egg = if (metrics.egg) value else null
        if (egg != null) {
            Spacer(GlanceModifier.width(RowMetrics.PILL_LEAD))
            EggPill(egg, checked)
        }
        // The gap before the check is PILL_TRAIL after a pill and metrics.gap otherwise.
        Spacer(GlanceModifier.width(if (egg != null) RowMetrics.PILL_TRAIL else metrics.gap))
        CheckCircle(checked, metrics.check)
    }
}

@Composable
fun Separator() {
    Box(GlanceModifier.fillMaxWidth().height(1.dp).background(ColorProvider(Palette.cardLine))) {}
}

@Composable
fun RowGroup(
    done: Boolean = false,
    content: @Composable () -> Unit,
) {
    Column(
        GlanceModifier
            .fillMaxWidth()
            .background(
                ImageProvider(if (done) R.drawable.obnolio_widget_done_group else R.drawable.obnolio_widget_card_group),
            ).cornerRadius(16.dp),
    ) {
        content()
    }
}

@Composable
fun TaskRows(
    tasks: List<WidgetTask>,
    metrics: RowMetrics,
    fit: RowFit.Fit,
    action: (WidgetTask) -> Action?,
) {
    RowGroup {
        // Only the first fit.shown tasks are drawn. Each row after the first loses 1 dp to its
        // separator: height 44 with three rows gives 44 + (1 + 43) + (1 + 43) = 132 dp, the same
        // as 3 × 44.
        tasks.take(fit.shown).forEachIndexed { index, task ->
            if (index > 0) {
                Separator()
            }
            // Les lignes suivant un séparateur lui cèdent 1 dp pour garder la hauteur totale.
            TaskLine(
                task.name,
                task.emoji,
                task.value,
                task.isLate,
                metrics,
                false,
                if (index > 0) metrics.height - 1 else metrics.height,
                action(task),
            )
        }
        if (fit.more > 0) {
            if (fit.shown > 0) {
                Separator()
            }
            // The label is 17 dp after a separator and 18 dp when it stands alone, following the
            // same 1 dp rule as the rows.
            MoreLabel(fit.more, if (fit.shown > 0) 17 else 18)
        }
    }
}

@Composable
fun DoneRows(
    tasks: List<DoneTask>,
    metrics: RowMetrics,
) {
    RowGroup(done = true) {
        // All done tasks are drawn, with no fit limit and no tap action.
        tasks.forEachIndexed { index, task ->
            if (index > 0) {
                Separator()
            }
            TaskLine(
                task.name,
                task.emoji,
                task.value,
                false,
                metrics,
                true,
                if (index > 0) metrics.height - 1 else metrics.height,
                null,
            )
        }
    }
}

@Composable
fun MoreLabel(
    count: Int,
    height: Int,
) {
    Box(
        GlanceModifier.fillMaxWidth().height(height.dp).padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        NText(LocalStrings.current.more(count), 11.5f, Palette.ink3)
    }
}

@Composable
fun Caption(
    left: String,
    right: String,
) {
    val strings = LocalStrings.current
    Row(
        GlanceModifier
            .fillMaxWidth()
            .height(CAPTION_HEIGHT.dp)
            .padding(start = 2.dp, end = 2.dp, bottom = 6.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The left caption takes the remaining width, so the right one sits at the end and keeps
        // its full text.
        NText(strings.upper(left), 10.5f, Palette.ink3, modifier = GlanceModifier.defaultWeight())
        NText(strings.upper(right), 10.5f, Palette.ink3, modifier = GlanceModifier.padding(start = 8.dp))
    }
}

internal fun dinoImage(tier: Tier) =
    when (tier) {
        Tier.NOVICE -> R.drawable.obnolio_widget_dino_novice
        Tier.APPRENTI -> R.drawable.obnolio_widget_dino_apprenti
        Tier.PRO -> R.drawable.obnolio_widget_dino_pro
    }

@Composable
fun Dino(
    tier: Tier,
    size: Dp,
) {
    // The height is 1.125 × the width: a size of 64 dp gives 72 dp.
    Image(
        ImageProvider(dinoImage(tier)),
        null,
        GlanceModifier.size(size, size * 1.125f),
        ContentScale.Fit,
    )
}

@Composable
fun EmptyArt(
    fishing: Boolean,
    dinoSize: Dp,
    fishingSize: Dp,
) {
    // fishing picks the fishing scene; otherwise a thumbs-up dino with the same 1.125 proportion
    // as Dino is shown.
    if (fishing) {
        FishingArt(fishingSize)
    } else {
        Image(
            ImageProvider(R.drawable.obnolio_widget_dino_thumbs_up),
            null,
            GlanceModifier.size(dinoSize, dinoSize * 1.125f),
            ContentScale.Fit,
        )
    }
}

@Composable
fun FishingArt(size: Dp) {
    // A size of 100 dp gives about 94.7 dp in height.
    Image(
        ImageProvider(R.drawable.obnolio_widget_dino_fishing),
        null,
        GlanceModifier.size(size, size * FISHING_RATIO),
        ContentScale.Fit,
    )
}

/** Mascotte de l'offre premium. */
@Composable
internal fun PremiumMascot(size: Dp) {
    Image(
        provider = ImageProvider(R.drawable.obnolio_widget_premium_mascot),
        contentDescription = null,
        // 872 / 780 : rapport hauteur / largeur de l'image.
        modifier = GlanceModifier.size(size, size * 872f / 780f),
        contentScale = ContentScale.Fit,
    )
}

@Composable
internal fun PremiumPrompt(
    text: String,
    mascot: Dp,
    size: Float,
    lines: Int,
    /** Largeur imposée au texte ; `null` pour toute la largeur. */
    textWidth: Dp?,
) {
    Column(
        GlanceModifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PremiumMascot(mascot)
        val textModifier =
            if (textWidth != null) {
                GlanceModifier.width(textWidth)
            } else {
                GlanceModifier.fillMaxWidth()
            }
        NText(
            text = text,
            size = size,
            maxLines = lines,
            center = true,
            modifier = textModifier.padding(top = if (size > 14f) 14.dp else 8.dp),
        )
    }
}

/** Variante en ligne : mascotte à gauche, texte à sa droite. */
@Composable
internal fun PremiumPromptRow(
    text: String,
    mascot: Dp,
    size: Float,
    lines: Int,
) {
    Row(
        GlanceModifier.fillMaxSize().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PremiumMascot(mascot)
        // defaultWeight makes the text take what is left of the row after the mascot.
        NText(
            text = text,
            size = size,
            maxLines = lines,
            center = false,
            modifier = GlanceModifier.defaultWeight().padding(start = 16.dp),
        )
    }
}

// ─── Cadre ──────────────────────────────────────────────────────────────────────────────────────────────────

@Composable
fun WidgetFrame(
    action: Action,
    contentPadding: Dp = 14.dp,
    content: @Composable () -> Unit,
) {
    // The whole surface is the widget's background view and a single tap target for action.
    // Clickable TaskLine rows sit inside it.
    Box(
        GlanceModifier
            .fillMaxSize()
            .appWidgetBackground()
            .background(ImageProvider(R.drawable.obnolio_widget_background))
            .cornerRadius(R.dimen.obnolio_widget_radius)
            .clickable(action),
    ) {
        // The padding sits on an inner box so that the background and corner radius still fill the
        // widget.
        Box(modifier = GlanceModifier.fillMaxSize().padding(contentPadding)) {
            content()
        }
    }
}

/** Espace vertical. */
@Composable
fun Gap(size: Dp) {
    Spacer(GlanceModifier.height(size))
}

/** Hauteur occupée par `lines` lignes de phrase à la taille `size`. */
fun phraseHeight(
    size: Float,
    lines: Int,
): Dp = (size * PHRASE_LINE * lines).dp
