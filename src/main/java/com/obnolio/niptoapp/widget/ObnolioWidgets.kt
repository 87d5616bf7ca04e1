package com.obnolio.niptoapp.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.glance.LocalContext
import androidx.glance.action.Action
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.updateAll
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Scheduling, fetching and rendering entry points for the home-screen widgets.
 */
object ObnolioWidgets {
    /**
     * Unique-work name. Sharing it lets REPLACE collapse bursts of refresh calls into one pending
     * run.
     */
    private const val REFRESH = "obnolio-widget-refresh"

    private const val PERIODIC = "obnolio-widget-periodic"

    /**
     * Prefix joined with a requestId, so each pending done gets its own unique chain.
     */
    private const val DONE = "obnolio-widget-done-"

    /** Preference key holding the time of the last invalidation. */
    private const val INVALIDATED_AT = "widgetInvalidatedAt"

    /** Bumped on every render to drive Glance re-composition. */
    private const val REVISION = "widgetRevision"

    /** Upper bound for one widget fetch. */
    private const val FETCH_TIMEOUT_MS = 8_000L

    /** Where a tapped Premium surface leads when the user is not subscribed. */
    private const val PREMIUM_URL = "obnolio://app/premium"

    private const val TAG = "ObnolioWidget"

    /**
     * Refresh and done workers wait for a network connection before running.
     */
    private val connected = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** Serialises fetches so only one runs at a time. */
    private val fetching = Mutex()

    private val receivers: List<Class<out ObnolioWidgetReceiver>> =
        listOf(TasksWidgetReceiver::class.java, LevelWidgetReceiver::class.java)

    /** Redraws every widget. */
    suspend fun render(context: Context) {
        WidgetStore.preferences(context).edit().putLong(REVISION, System.currentTimeMillis()).apply()
        TasksWidget().updateAll(context)
        LevelWidget().updateAll(context)
    }

    /**
     * Queues a rebuild, replacing any one already pending.
     */
    fun refresh(context: Context, delaySeconds: Long = 0) {
        val request =
            OneTimeWorkRequestBuilder<RefreshWorker>()
                .setConstraints(connected)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .build()
        // REPLACE cancels a pending refresh, so a new call also restarts the delay.
        WorkManager.getInstance(context).enqueueUniqueWork(REFRESH, ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * Confirms one pending `done` through a worker. Keyed by requestId (KEEP),
     * so a re-enqueue does not duplicate the work; expedited where supported.
     */
    fun check(
        context: Context,
        entry: PendingDone,
    ) {
        // The requestId is the only input DoneWorker receives.
        val data = workDataOf("requestId" to entry.requestId)
        val request =
            OneTimeWorkRequestBuilder<DoneWorker>()
                .setConstraints(connected)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .setInputData(data)
                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Once the expedited quota is used up, the work runs as ordinary work
                        // instead of failing.
                        setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    }
                }.build()
        // KEEP leaves an unfinished chain for this requestId alone and drops the new request.
        WorkManager.getInstance(context).enqueueUniqueWork(DONE + entry.requestId, ExistingWorkPolicy.KEEP, request)
    }

    /**
     * Filters one payload through the reducer, persists the result, re-renders
     * only if the visible content changed, then repositions the day-change timer.
     */
    suspend fun receive(
        context: Context,
        payload: String?,
        source: String,
    ): Receipt? {
        // With no payload nothing is stored or rendered, and the day alarm is not moved.
        if (payload == null) return null
        val now = System.currentTimeMillis()
        val session = WidgetStore.sessionUid(context)
        val receipt =
            WidgetStore
                .update(context) { blob ->
                    val before = WidgetSync.visible(blob)
                    val (next, verdict) = WidgetSync.receive(blob, payload, now, session)
                    // The visible parts are compared on the same blob the reducer sees. The update
                    // returns the verdict together with that comparison.
                    next to (verdict to (WidgetSync.visible(next) != before))
                }.let { (verdict, changed) ->
                    val label =
                        if (verdict == Receipt.APPLIED) "payload-applied" else "payload-rejected-${verdict.name.lowercase()}"
                    Log.i(TAG, "$label source=$source")
                    // Changes that are not visible skip the redraw.
                    if (changed) render(context)
                    verdict
                }
        // This also runs after a rejection, because nextAt is read from the stored payload.
        scheduleDayChange(context)
        return receipt
    }

    /**
     * Reconciliation: signed out wipes the widget data; otherwise pending sends
     * are claimed, each gets a check queued, and the data is freshened.
     */
    suspend fun sync(context: Context) {
        // Signed out means no checks are queued and nothing is fetched.
        if (!WidgetStore.signedIn(context)) {
            WidgetStore.forget(context)
            return
        }
        val now = System.currentTimeMillis()
        // Pruning and claiming happen in one update, so the claim sees the pruned blob.
        val claimed = WidgetStore.update(context) { blob -> WidgetSync.claimSends(WidgetSync.prune(blob, now), now) }
        // If an entry is claimed again, KEEP in check stops duplicate work.
        for (entry in claimed) check(context, entry)
        freshen(context)
    }

    /**
     * Fetches the todos when the stored blob needs it and feeds the result
     * through [receive]. The fetch runs under [fetching]; the payload is
     * received after the lock is released.
     */
    suspend fun freshen(context: Context) {
        val payload =
            fetching.withLock {
                val now = System.currentTimeMillis()
                // This return leaves freshen itself, releasing the lock without calling receive.
                if (!WidgetSync.needsFetch(WidgetStore.blob(context), now, WidgetStore.invalidatedAt(context))) return
                // The stamp is written before the fetch, so it stays even if the fetch times out
                // or throws.
                WidgetStore.update(context) { it.copy(triedAt = now) to Unit }
                // A timeout gives null, which receive ignores.
                withTimeoutOrNull(FETCH_TIMEOUT_MS) { WidgetApi.fetchTodos(context) }
            }
        // Receiving outside the lock keeps store writes and rendering from blocking the next
        // fetch.
        receive(context, payload, "fetch")
    }

    /** Stamps the current time as the invalidation time. */
    fun invalidate(context: Context) {
        WidgetStore
            .preferences(context)
            .edit()
            .putString(INVALIDATED_AT, System.currentTimeMillis().toString())
            .apply()
    }

    /** Starts the periodic refresh (KEEP: an already-running chain is not reset) and queues an immediate one. */
    fun start(context: Context) {
        val work =
            PeriodicWorkRequestBuilder<RefreshWorker>(30, TimeUnit.MINUTES)
                .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, work)
        // The first periodic run may be delayed, so an immediate refresh is queued too.
        refresh(context)
    }

    /** Stops the periodic work and the day alarm once no widget is placed. */
    fun stopIfUnused(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        // Instances of both widget kinds are counted. Only zero of each stops the work.
        val placed = receivers.sumOf { manager.getAppWidgetIds(ComponentName(context, it)).size }
        if (placed > 0) return
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
        // Matches the scheduled alarm because it is built from the same intent and request code.
        alarms(context).cancel(dayChangePendingIntent(context))
    }

    /**
     * Wakes the day-change receiver at the payload's `nextAt` (seconds);
     * nothing is scheduled when that time has already passed.
     */
    fun scheduleDayChange(context: Context) {
        val nextAt = WidgetStore.payload(context)?.day?.nextAt ?: return
        // nextAt is in seconds. For example, 90 becomes 90000 ms.
        val millis = (nextAt * 1000).toLong()
        if (millis <= System.currentTimeMillis()) return
        // Inexact and allowed in Doze. It replaces any earlier alarm with the same PendingIntent.
        alarms(context).setAndAllowWhileIdle(AlarmManager.RTC, millis, dayChangePendingIntent(context))
    }

    /**
     * Tap action: a subscriber lands on the app, a free user on the premium screen.
     */
    fun openAction(
        context: Context,
        premium: Boolean,
    ): Action {
        val intent =
            if (premium) {
                context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?: Intent()
            } else {
                // Setting the package keeps the deep link inside this app.
                Intent(Intent.ACTION_VIEW, Uri.parse(PREMIUM_URL)).setPackage(context.packageName)
            }
        // NEW_TASK is needed because the start comes from outside an activity.
        return actionStartActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun alarms(context: Context): AlarmManager = context.getSystemService(AlarmManager::class.java)!!

    private fun dayChangePendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, DayChangeReceiver::class.java)
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Emits on every change to the widget preferences; the value carries no
     * data. The listener is registered only while the flow is collected.
     */
    fun changes(context: Context): Flow<Long> =
        callbackFlow {
            val preferences = WidgetStore.preferences(context)
            val listener =
                SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
                    trySend(System.nanoTime())
                }
            preferences.registerOnSharedPreferenceChangeListener(listener)
            awaitClose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
        }
}

/**
 * Subscribes the composition to [ObnolioWidgets.changes], and hands back a fresh
 * [WidgetState] every time a write lands.
 */
@Composable
fun rememberWidgetState(): WidgetState {
    val context = LocalContext.current
    // Remembered so the change flow is created once, not again on every recomposition.
    val changes = remember { ObnolioWidgets.changes(context) }
    val revision by changes.collectAsState(initial = 0L)
    // Keyed on revision, so the store is re-read only when a write bumps it.
    return remember(revision) { WidgetStore.state(context) }
}
