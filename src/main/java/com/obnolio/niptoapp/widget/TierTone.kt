package com.obnolio.niptoapp.widget

/** Per-tier colours: ink, background and highlight. */
data class TierTone(val ink: Int, val bg: Int, val hi: Int)
