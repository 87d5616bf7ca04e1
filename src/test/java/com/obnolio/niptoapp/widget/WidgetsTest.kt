/*
 * Robolectric tests for the home-screen widgets, driven through the real receivers and stores.
 * Content tests hand a day contract to a WidgetBackend marked premium, place a widget at a given
 * id and size, and compare the texts of the rendered view in order. One test follows the lifecycle
 * broadcasts: enabling the first widget enqueues the periodic and refresh work, and disabling the
 * last one cancels that work and clears the day-change alarm. The rest check the fitting helpers
 * RowFit and HeaderFit with fixed numbers.
 */
package com.obnolio.niptoapp.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.work.WorkInfo
import backend.WidgetBackend
import com.obnolio.niptoapp.R
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private lateinit var context: Context
    /**
     * Only premium sets this, so tearDown stops a server only in tests that started one.
     */
    private var backend: WidgetBackend? = null
    /**
     * JUnit builds a new instance for each test, so the put calls in the level test change only
     * that test's copy.
     */
    private val four = contract(task("a"), task("b"), task("c"), task("d"), score = 20)

    @Before
    fun setUp() {
        context = host()
    }

    @After
    fun tearDown() {
        backend?.stop()
    }

    private fun premium(day: JSONObject) {
        // The backend copies this flag into isPremium on every answer it serves.
        backend = context.backend(day).apply { premium = true }
    }

    @Test
    fun `the tasks widget shows the open tasks, the points and how many more, or the signed-out title`() {
        premium(four)
        val view = context.place(TasksWidgetReceiver::class.java, 1, 250f, 150f)
        // At 250 by 150 only two of the four tasks fit, so the last text counts the two left out.
        assertEquals(listOf("Sad", "20", "pts", "2", "🌱", "Task a", "+10", "🌱", "Task b", "+10", "2 more"), texts(view))

        // With the stored token gone, the next render has to fall back to the signed-out title.
        WidgetStore.preferences(context).edit().remove("widgetAuthToken").commit()
        runBlocking { ObnolioWidgets.render(context) }
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        // The lambda returns null until the view shows the title, so await keeps trying until the
        // render has landed.
        await { texts(manager.getViewFor(1)).takeIf { "Sign in to the app to see your tasks" in it } }
    }

    @Test
    fun `the widget size chooses the family`() {
        premium(four)
        // At 150 by 150 the mood word and the task emojis drop out, but the same two tasks and the
        // "2 more" line remain.
        val small = texts(context.place(TasksWidgetReceiver::class.java, 2, 150f, 150f))
        assertEquals(listOf("20", "pts", "2", "Task a", "Task b", "2 more"), small)
        val large = texts(context.place(TasksWidgetReceiver::class.java, 3, 250f, 300f))
        // At 250 by 300 a TODAY header with the left count follows the first four texts, and all
        // four tasks fit.
        assertEquals(listOf("TODAY", "4 LEFT"), large.subList(4, 6))
        assertEquals(4, large.count { it.startsWith("Task") })
    }

    @Test
    fun `the level widget shows the tier and the hero phrase`() {
        premium(four.put("tier", "pro").put("hero", JSONObject().put("kind", "leadBy").put("points", 5).put("name", "Ana")))
        val view = context.place(LevelWidgetReceiver::class.java, 4, 150f, 150f)
        assertEquals("Happy", texts(view).first())
        // Both layers hold the whole phrase; the accent layer shows the points, the base the rest.
        fun layer(id: Int): Pair<String, String> {
            val text = view.findViewById<TextView>(id)!!.text as Spanned
            // A character counts as shown unless some span paints it with colour 0, which is fully
            // transparent.
            val shown = text.indices.filter { i ->
                text.getSpans(i, i + 1, ForegroundColorSpan::class.java).none { it.foregroundColor == 0 }
            }
            return text.toString() to shown.joinToString("") { text[it].toString() }
        }
        // Both layers hold the same string, so their glyphs line up, and each hides the other's
        // part. The no-break space keeps "5" and "pts" together.
        assertEquals("5\u00A0pts ahead of Ana" to "5\u00A0pts", layer(R.id.obnolio_widget_phrase_accent))
        assertEquals("5\u00A0pts ahead of Ana" to " ahead of Ana", layer(R.id.obnolio_widget_phrase_base))
    }

    @Test
    fun `the first widget starts the refreshes and the last one stops them`() {
        // Only this enable broadcast precedes the check, so it alone must enqueue both kinds of
        // work.
        context.sendBroadcast(context.widgetIntent(AppWidgetManager.ACTION_APPWIDGET_ENABLED, TasksWidgetReceiver::class.java))
        await { context.work("obnolio-widget-periodic").firstOrNull() }
        assertEquals(WorkInfo.State.ENQUEUED, context.work("obnolio-widget-refresh").single().state)
        WidgetStore.preferences(context).edit().putString("widgetAuthToken", "token-1").commit()
        WidgetStore.update(context) { blob(four) to Unit }
        ObnolioWidgets.scheduleDayChange(context)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        assertEquals(1, alarms.scheduledAlarms.size)

        // Disabling through the level receiver must still cancel the work and the alarm that the
        // tasks receiver's enable started.
        context.sendBroadcast(context.widgetIntent(AppWidgetManager.ACTION_APPWIDGET_DISABLED, LevelWidgetReceiver::class.java))
        await { context.work("obnolio-widget-periodic").single().takeIf { it.state == WorkInfo.State.CANCELLED } }
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun `rows fit the room, paying for the more line first`() {
        assertEquals(RowFit.Fit(3, 0), RowFit.fit(3, 30, 90f))
        // Four rows of 30 need 120, which is more than 90. One slot of 30 goes to the more line,
        // leaving 60 for two rows and two tasks counted as hidden.
        assertEquals(RowFit.Fit(2, 2), RowFit.fit(4, 30, 90f))
        assertEquals(RowFit.Fit(0, 4), RowFit.fit(4, 30, 20f))
        // With no rows there is no more line, so even negative room gives an empty fit.
        assertEquals(RowFit.Fit(0, 0), RowFit.fit(0, 30, -5f))
    }

    @Test
    fun `the header shows the age only where it fits`() {
        val strings = WidgetStrings(context)
        val state = WidgetLogic.state(payload(four), 0, signedIn = true, freshness = Freshness.Minutes(30))
        val without = HeaderFit.width(strings, state, age = false)
        val with = HeaderFit.width(strings, state, age = true)
        assertTrue(with > without)
        assertTrue(HeaderFit.showsAge(strings, state, with))
        // The age is shown exactly when the room equals or exceeds the width measured with it.
        assertFalse(HeaderFit.showsAge(strings, state, with - 1))
        // A Fresh state has no age to show, so asking for one adds no width.
        assertEquals(without, HeaderFit.width(strings, state.copy(freshness = Freshness.Fresh), age = true))
    }
}
