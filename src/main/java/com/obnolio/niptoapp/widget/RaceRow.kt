package com.obnolio.niptoapp.widget

/** One row of the week's race; [me] marks the user's own row. */
data class RaceRow(val name: String, val score: Int, val me: Boolean)
