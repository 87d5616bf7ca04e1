/*
 * Prints rather than asserts: each widget is enabled, placed at its size and its visible text
 * joined with bars, so the output shows what a launcher of that size would display.
 */
package com.obnolio.niptoapp.widget

import android.appwidget.AppWidgetManager
import backend.WidgetBackend
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: does a launcher's part and no more. `mvn test -Dtest=HomeScreen [-Dtasks=WxH] [-Dlevel=WxH]`
 * serves a small day from the backend stand-in, sets the widget preferences through the JS bridge, places
 * one Tasks and one Level widget (sizes in dp) and prints what each shows. It sets no premium.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreen {
    @Test
    fun run() {
        val context = host()
        // Own score 35 sits between Ana at 50 and Leo at 20.
        val day = contract(task("w", 10, "Walk the dog"), task("r", 5, "Read 10 pages"), task("p", 20, "Plan the week"), score = 35)
            .race(35, "Ana" to 50, "Leo" to 20)
        // The backend accepts the token given here, so it must match the one set through the
        // module below.
        val backend = WidgetBackend(day.toString(), "home-token")
        val js = ObnolioWidgetModule(ReactApplicationContext(context))
        js.set("widgetApiUrl", backend.start())
        js.set("widgetAuthToken", "home-token")
        // Distinct ids 1 and 2 keep the two widgets apart in AppWidgetManager; sizes come as WxH
        // strings split on x.
        for ((receiver, size, id) in listOf(
            Triple(TasksWidgetReceiver::class.java, System.getProperty("tasks") ?: "250x180", 1),
            Triple(LevelWidgetReceiver::class.java, System.getProperty("level") ?: "150x150", 2),
        )) {
            val (width, height) = size.split("x").map { it.toFloat() }
            // Enabling before placing lets onEnabled start the sync first.
            context.sendBroadcast(context.widgetIntent(AppWidgetManager.ACTION_APPWIDGET_ENABLED, receiver))
            val view = context.place(receiver, id, width, height)
            println("${receiver.simpleName.removeSuffix("Receiver")} ($size dp): ${texts(view).joinToString(" | ")}")
        }
        backend.stop()
    }
}
