package com.obnolio.niptoapp.widget

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Sends one pending done request to the API and records the outcome:
 * confirmed, rejected, or marked unsent and retried up to [ATTEMPTS] times.
 */
class DoneWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
  override suspend fun doWork(): Result {
    // Without a request id there is nothing to send, so fail without retrying.
    val requestId = inputData.getString(REQUEST) ?: return Result.failure()
    val done = WidgetStore.blob(applicationContext).pending
      .firstOrNull { it.requestId == requestId } ?: return Result.success()
    if (done.confirmed) return Result.success() // already confirmed

    val result = WidgetApi.postDone(applicationContext, done)
    return when (result.done) {
      WidgetApi.Done.SAVED -> {
        val confirmedAt = System.currentTimeMillis()
        val reply = DoneReply.parse(result.body)
        // Only a v3 payload is applied directly; otherwise refresh later.
        val day = WidgetPayload.parse(result.body)?.takeIf { it.v == 3 }
        // The store is updated before receive or refresh runs, so later widget work sees the
        // confirmed entry.
        WidgetStore.update(applicationContext) {
          WidgetSync.confirm(it, requestId, reply, day?.generatedAt, confirmedAt) to Unit
        }
        Log.i(TAG, "done-confirmed ${done.todoUid} +${confirmedAt - done.at}ms"
          + if (reply.alreadyDone) " already-done" else "")
        if (day != null) ObnolioWidgets.receive(applicationContext, result.body, "done")
        else ObnolioWidgets.refresh(applicationContext, SYNC_DELAY_SECONDS)
        Result.success()
      }
      WidgetApi.Done.REFUSED -> {
        WidgetStore.update(applicationContext) {
          WidgetSync.reject(it, requestId) to Unit
        }
        Log.i(TAG, "rejected ${done.todoUid}")
        ObnolioWidgets.render(applicationContext)
        // A refusal is final, so returning failure keeps WorkManager from retrying.
        Result.failure()
      }
      WidgetApi.Done.FAILED -> {
        WidgetStore.update(applicationContext) {
          WidgetSync.markUnsent(it, requestId) to Unit
        }
        // runAttemptCount starts at 0, so with ATTEMPTS = 5 the run at count 4 returns failure,
        // giving at most five sends.
        if (runAttemptCount + 1 < ATTEMPTS) Result.retry() else Result.failure()
      }
    }
  }

  companion object {
    const val REQUEST = "requestId"
    private const val TAG = "ObnolioWidget"
    private const val ATTEMPTS = 5
    // Delay before refreshing when the reply carried no usable payload.
    private const val SYNC_DELAY_SECONDS = 15L
  }
}
