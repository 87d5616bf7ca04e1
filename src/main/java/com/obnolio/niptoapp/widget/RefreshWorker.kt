/*
 * WorkManager coroutine worker that runs one ObnolioWidgets sync on the application context and
 * always reports success, so WorkManager never retries it.
 */
package com.obnolio.niptoapp.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** The refresh that [ObnolioWidgets.refresh] and [ObnolioWidgets.start] queue. */
class RefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        ObnolioWidgets.sync(applicationContext)
        return Result.success()
    }
}
