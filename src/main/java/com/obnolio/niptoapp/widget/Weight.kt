package com.obnolio.niptoapp.widget

import androidx.glance.text.FontWeight

/** Font weights used by the widgets. */
enum class Weight(val font: FontWeight) {
    /**
     * Only these two weights are available to the widgets.
     */
    BOLD(FontWeight.Bold),
    MEDIUM(FontWeight.Medium),
}
