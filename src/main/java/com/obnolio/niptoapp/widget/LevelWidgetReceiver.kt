/*
 * Supplies a LevelWidget instance as the Glance widget this receiver serves.
 */
package com.obnolio.niptoapp.widget

import androidx.glance.appwidget.GlanceAppWidget

class LevelWidgetReceiver : ObnolioWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = LevelWidget()
}
