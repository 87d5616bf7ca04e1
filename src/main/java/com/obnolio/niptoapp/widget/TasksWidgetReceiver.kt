/*
 * Connects the shared widget receiver to the task list widget.
 */
package com.obnolio.niptoapp.widget

import androidx.glance.appwidget.GlanceAppWidget

class TasksWidgetReceiver : ObnolioWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TasksWidget()
}
