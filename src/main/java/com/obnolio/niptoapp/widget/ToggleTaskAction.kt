package com.obnolio.niptoapp.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import java.util.UUID

// ── Action: tick off a task ──────────────────────────────────────────────

/** Marks a task done from the widget, then re-renders and runs the check. */
class ToggleTaskAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        // A tap without a task uid is ignored.
        val uid = parameters[todoKey] ?: return
        val now = System.currentTimeMillis()
        // Each completion gets a fresh client id.
        val payload =
            WidgetStore.update(context) {
                WidgetSync.markDone(it, uid, now, UUID.randomUUID().toString())
            } ?: return
        // Render runs before check, and both are skipped when update returns null.
        ObnolioWidgets.render(context)
        ObnolioWidgets.check(context, payload)
    }

    companion object {
        /**
         * Tap actions must pass the task uid under this key.
         */
        val todoKey = ActionParameters.Key<String>("todoUid")
    }
}
