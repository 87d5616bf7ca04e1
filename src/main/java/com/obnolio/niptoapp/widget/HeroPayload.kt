package com.obnolio.niptoapp.widget

/**
 * Wire payload for the widget hero; like [Hero], but with [tier] carried as a string.
 */
data class HeroPayload(val kind: String, val points: Int, val tier: String?, val name: String?)
