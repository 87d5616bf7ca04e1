package com.obnolio.niptoapp.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

// ── Your tasks ───────────────────────────────────────────────────────────

/** Task list widget. */
class TasksWidget : GlanceAppWidget() {
    /**
     * Exact mode recomposes for each size the host reports, so the layout must fit any dimensions.
     */
    override val sizeMode = SizeMode.Exact
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Sync the widget data before rendering.
        ObnolioWidgets.sync(context)
        provideContent { TasksTheme { TasksContent() } }
    }
}
