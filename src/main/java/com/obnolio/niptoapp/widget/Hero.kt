package com.obnolio.niptoapp.widget

/** The home-widget hero: its kind, points, tier and name. */
data class Hero(val kind: String, val points: Int, val tier: Tier?, val name: String?)
