/*
 * Runs the real workers, the tap action and the day-change receiver against a WidgetBackend
 * serving one day, then reads back what WidgetStore holds and what WorkManager queued. setUp
 * builds a fresh host and backend for each test and tearDown stops the backend; tests that swap
 * the backend assign the field so the new one is the one stopped.
 */
package com.obnolio.niptoapp.widget

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import androidx.glance.GlanceId
import androidx.glance.action.actionParametersOf
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import backend.WidgetBackend
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {
    private lateinit var context: Context
    private lateinit var backend: WidgetBackend
    /**
     * Tasks a worth 10 and b worth 5, week score 20, own row 20 behind Ana at 25.
     */
    private val day = contract(task("a", value = 10), task("b", value = 5), score = 20).race(20, "Ana" to 25)

    @Before
    fun setUp() {
        context = host()
        backend = context.backend(day)
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Calls doWork directly, so the worker runs now without WorkManager scheduling.
     */
    private fun refresh() = runBlocking { TestListenableWorkerBuilder<RefreshWorker>(context).build().doWork() }

    /**
     * The attempt count lets the retry limit be reached without waiting for backoff.
     */
    private fun send(requestId: String, attempt: Int = 0) = runBlocking {
        TestListenableWorkerBuilder<DoneWorker>(context)
            .setInputData(workDataOf(DoneWorker.REQUEST to requestId)).setRunAttemptCount(attempt).build().doWork()
    }

    /**
     * A GlanceId tied to no placed widget is enough for the action.
     */
    private fun tap(uid: String) = runBlocking {
        ToggleTaskAction().onAction(context, object : GlanceId {}, actionParametersOf(ToggleTaskAction.todoKey to uid))
    }

    private fun pending() = WidgetStore.blob(context).pending

    @Test
    fun `refresh fetches the day, queues the unsent taps and sets the day alarm`() {
        // Seeds an unsent tap of task a before anything is fetched.
        WidgetStore.update(context) { it.copy(pending = listOf(PendingDone(payload(day).tasks[0], System.currentTimeMillis(), "req-1", SendState.UNSENT))) to Unit }
        assertEquals(Result.success(), refresh())
        assertTrue(WidgetStore.preferences(context).contains("widgetRevision"))
        val blob = WidgetStore.blob(context)
        assertEquals(listOf("a", "b"), blob.base!!.tasks.map { it.uid })
        // Refresh claimed the unsent tap: it is now SENT with its own unique send job.
        assertEquals(SendState.SENT, blob.pending.single().send)
        assertEquals(WorkInfo.State.ENQUEUED, context.work("obnolio-widget-done-req-1").single().state)
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The alarm time is the contract's nextAt in seconds times 1000.
        assertEquals(4_000_000_000_000L, alarm.triggerAtMs)
        // What is held now refuses a payload that is not newer, or that is another user's.
        val older = JSONObject(blob.baseJson!!).put("tasks", org.json.JSONArray()).toString()
        // With the revision key gone, its absence afterwards shows the refused payload redrew
        // nothing.
        WidgetStore.preferences(context).edit().remove("widgetRevision").commit()
        // The same generatedAt as the held base counts as not newer.
        assertEquals(Receipt.OLDER, runBlocking { ObnolioWidgets.receive(context, older, "test") })
        assertFalse(WidgetStore.preferences(context).contains("widgetRevision"))
        WidgetStore.preferences(context).edit().putString("widgetSessionUid", "u1").commit()
        // A far later generatedAt rules out age, so only the uid mismatch against session u1
        // refuses it.
        val foreign = JSONObject(older).put("generatedAt", 9e12).put("forUid", "u2").toString()
        assertEquals(Receipt.FOREIGN, runBlocking { ObnolioWidgets.receive(context, foreign, "test") })
        assertEquals(blob.baseJson, WidgetStore.blob(context).baseJson)
    }

    @Test
    fun `refresh without an answer records only the try, signed out it wipes the stored day`() {
        // With the backend down the fetch gets no answer, yet the worker still succeeds.
        backend.stop()
        assertEquals(Result.success(), refresh())
        val tried = WidgetStore.blob(context)
        assertNull(tried.fetchedAt)
        assertTrue(tried.triedAt!! > 0)
        // No token means signed out.
        WidgetStore.preferences(context).edit().remove("widgetAuthToken").commit()
        assertEquals(Result.success(), refresh())
        assertFalse(WidgetStore.preferences(context).contains(WidgetStore.STATE))
    }

    @Test
    fun `a tap ticks the task at once and queues one send`() {
        refresh()
        tap("a")
        val state = WidgetStore.state(context)
        assertEquals(listOf("b"), state.tasks.map { it.uid })
        // 20 plus a's 10; the streak goes from 2 to 3, as the contract has today not yet done.
        assertEquals(30, state.score)
        assertEquals(3, state.streak!!.n)
        assertEquals("a", state.done.first().uid)
        val requestId = pending().single().requestId
        assertEquals(1, context.work("obnolio-widget-done-$requestId").size)
        // A second tap on a task already done adds no entry and no job.
        tap("a")
        assertEquals(1, pending().size)
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosByTag(DoneWorker::class.java.name).get().size)
    }

    @Test
    fun `a send confirms the tap and applies the reply`() {
        refresh()
        tap("a")
        val requestId = pending().single().requestId
        assertEquals(Result.success(), send(requestId))
        val confirmed = pending().single()
        assertTrue(confirmed.confirmed)
        assertTrue(confirmed.activityId!!.isNotEmpty())
        val base = WidgetStore.blob(context).base!!
        assertEquals(listOf("b"), base.tasks.map { it.uid })
        // The reply's base already counts a, so 20 plus 10 is 30.
        assertEquals(30, base.weekScore)
        // The reply counted it once: the shown score does not add the tap again.
        assertEquals(30, WidgetStore.state(context).score)
        // Sending an already confirmed request again still succeeds.
        assertEquals(Result.success(), send(requestId))
    }

    @Test
    fun `a refused send drops the tap, an unanswered one is retried five times at most`() {
        refresh()
        tap("a")
        tap("b")
        // Takes the first two request ids, a then b.
        val (a, b) = pending().map { it.requestId }
        backend.stop()
        // No server: retry, and the tap goes back to UNSENT so a later refresh can claim it again.
        assertEquals(Result.retry(), send(a))
        assertEquals(SendState.UNSENT, pending().first().send)
        // Attempt count 4 is the fifth run, the last one allowed.
        assertEquals(Result.failure(), send(a, attempt = 4))
        // Same token on a new port; the preferences are pointed at it.
        backend = WidgetBackend(contract(task("b")).toString(), "token-1")
        WidgetStore.preferences(context).edit().putString("widgetApiUrl", backend.start()).commit()
        // This day no longer lists a: the backend refuses it.
        assertEquals(Result.failure(), send(a))
        // Only the refused tap is dropped; b stays pending.
        assertEquals(listOf(b), pending().map { it.requestId })
    }

    @Test
    fun `the day change redraws the rolled day and queues a refresh`() {
        // One minute ago, in epoch seconds, so the served day has already ended.
        val midnight = System.currentTimeMillis() / 1000.0 - 60
        backend.stop()
        backend = context.backend(contract(task("a"), score = 20, nextAt = midnight))
        refresh()
        // Removed so that its return proves the broadcast redrew.
        WidgetStore.preferences(context).edit().remove("widgetRevision").commit()
        context.sendBroadcast(Intent(context, DayChangeReceiver::class.java))
        // The receiver's work runs off the test thread; wait until a refresh has been queued.
        await { context.work("obnolio-widget-refresh").firstOrNull() }
        assertTrue(WidgetStore.preferences(context).contains("widgetRevision"))
        val state = WidgetStore.state(context)
        // The contract has todayDone false; after the roll a is late and the streak is 0.
        assertTrue(state.tasks.single().isLate)
        assertEquals(0, state.streak!!.n)
        assertNull(state.done.firstOrNull())
    }
}
