/*
 * Base class for the two Glance widget receivers, tying widget enable and disable to
 * ObnolioWidgets so syncing runs only while a widget is placed.
 */
package com.obnolio.niptoapp.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Both widget receivers: the first widget placed starts the sync, the last one removed stops it. */
abstract class ObnolioWidgetReceiver : GlanceAppWidgetReceiver() {
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        ObnolioWidgets.start(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // The other kind may still be placed; stopIfUnused counts both.
        ObnolioWidgets.stopIfUnused(context)
    }
}
