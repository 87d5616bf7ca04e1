/*
 * Maps widget colour roles to Android colour resource IDs, plus a lookup that picks one of three
 * tier tones, each bundling three colour resources.
 */
package com.obnolio.niptoapp.widget

import com.obnolio.niptoapp.R

/** The colours a widget renders with. */
object Palette {
    /**
     * These are R.color resource IDs, not resolved ARGB colours.
     */
    val ink = R.color.obnolio_widget_ink
    val ink3 = R.color.obnolio_widget_ink3
    val ink4 = R.color.obnolio_widget_ink4
    val fill = R.color.obnolio_widget_fill
    val fill2 = R.color.obnolio_widget_fill2
    val cardLine = R.color.obnolio_widget_card_line
    val accent = R.color.obnolio_widget_accent
    val checkRing = R.color.obnolio_widget_check_ring
    val eggTint = R.color.obnolio_widget_egg_tint
    val eggInk = R.color.obnolio_widget_egg_ink
    val done = R.color.obnolio_widget_done
    val onDone = R.color.obnolio_widget_on_done
    val lateDot = R.color.obnolio_widget_late_dot
    val fireTint = R.color.obnolio_widget_fire_tint
    val fireInk = R.color.obnolio_widget_fire_ink
    /**
     * Built once when the object initialises and kept private, so tier colours are reached only
     * through tone.
     */
    private val novice = TierTone(R.color.obnolio_widget_novice_ink, R.color.obnolio_widget_novice_bg, R.color.obnolio_widget_novice_hi)
    private val apprenti = TierTone(R.color.obnolio_widget_apprenti_ink, R.color.obnolio_widget_apprenti_bg, R.color.obnolio_widget_apprenti_hi)
    private val pro = TierTone(R.color.obnolio_widget_pro_ink, R.color.obnolio_widget_pro_bg, R.color.obnolio_widget_pro_hi)

    /**
     * The when has no else branch, so adding a Tier constant fails to compile here until it gets a
     * tone.
     */
    fun tone(tier: Tier): TierTone = when (tier) {
        Tier.NOVICE -> novice
        Tier.APPRENTI -> apprenti
        Tier.PRO -> pro
    }
}
