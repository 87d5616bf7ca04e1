package com.obnolio.niptoapp.widget

/** Score needed to reach each tier. */
data class Thresholds(val apprenti: Int, val pro: Int) {
    fun gate(tier: Tier): Int = when (tier) {
        // NOVICE is the starting tier and needs no score.
        Tier.NOVICE -> 0
        Tier.APPRENTI -> apprenti
        Tier.PRO -> pro
    }
}
