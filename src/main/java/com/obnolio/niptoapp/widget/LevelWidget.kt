package com.obnolio.niptoapp.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

// ── The Glance widget ──────────────────────────────────────────────────────

class LevelWidget : GlanceAppWidget() {
    // Exact tells Glance to render at the actual provider size.
    override val sizeMode: SizeMode.Exact = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Sync the stored widget state before composing the content.
        ObnolioWidgets.sync(context)
        // Sync is awaited first, so content is provided only after it returns; if it throws,
        // provideContent is never reached.
        provideContent { LevelGlance() }
    }
}
