/*
 * Helpers that play the app host and the launcher under Robolectric: a WorkManager that runs work
 * synchronously, widget preferences aimed at a WidgetBackend, widget placement with exact size
 * options, and a walk over the visible text. await lets tests wait for Glance work that completes
 * on other threads.
 */
package com.obnolio.niptoapp.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import backend.WidgetBackend
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The application, with WorkManager's test host in place. */
fun host(): Context = RuntimeEnvironment.getApplication().also {
    // Called per test, so each one gets a fresh WorkManager whose SynchronousExecutor runs work on
    // the enqueuing thread.
    WorkManagerTestInitHelper.initializeTestWorkManager(it, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
}

/** Starts the backend stand-in with [day] and points the widget preferences at it, as the JS side does. */
fun Context.backend(day: JSONObject, token: String = "token-1"): WidgetBackend {
    val backend = WidgetBackend(day.toString(), token)
    // commit, not apply, so the values are written before the caller's next read.
    WidgetStore.preferences(this).edit()
        .putString("widgetApiUrl", backend.start())
        .putString("widgetAuthToken", token)
        .commit()
    return backend
}

/**
 * Blocks on the query's future and returns every entry under that unique name.
 */
fun Context.work(uniqueName: String): List<WorkInfo> = WorkManager.getInstance(this).getWorkInfosForUniqueWork(uniqueName).get()

/** Runs the main looper until [value] gives something, for work that ends on other threads. */
fun <T> await(value: () -> T?): T {
    // 300 rounds of about 110 ms each give roughly 33 seconds before the timeout error.
    repeat(300) {
        value()?.let { return it }
        // idleFor moves the main looper's clock and runs what falls due; the real sleep gives
        // other threads time to post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
    error("timed out")
}

/** Places a widget of [receiver] as a launcher would, at [width] x [height] dp, and waits for its first view. */
fun Context.place(receiver: Class<out ObnolioWidgetReceiver>, id: Int, width: Float, height: Float): View {
    val manager = AppWidgetManager.getInstance(this)
    val provider = ComponentName(this, receiver)
    // Registers the id as bound to this provider so AppWidgetManager calls for it resolve.
    shadowOf(manager).addBoundWidget(id, AppWidgetProviderInfo().also { it.provider = provider })
    // Min and max set to the same value, plus a single size entry, leave one exact size for the
    // widget to render at.
    manager.updateAppWidgetOptions(id, Bundle().apply {
        putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(width, height)))
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width.toInt())
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width.toInt())
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height.toInt())
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height.toInt())
    })
    sendBroadcast(widgetIntent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, receiver).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    // A view without any text does not end the wait.
    return await { shadowOf(manager).getViewFor(id)?.takeIf { texts(it).isNotEmpty() } }
}

/**
 * An intent for [receiver] alone, as the launcher sends it. Robolectric also hands an explicit broadcast to every
 * receiver whose filter matches its action; the data URI matches no filter, so only the named receiver gets it.
 */
fun Context.widgetIntent(action: String, receiver: Class<out ObnolioWidgetReceiver>): Intent =
    Intent(action).setComponent(ComponentName(this, receiver)).setData(Uri.parse("widget:" + receiver.simpleName))

/** The text a person sees in [view], in layout order. */
fun texts(view: View): List<String> = when {
    // An invisible view hides its whole subtree.
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    // Depth first over the children, giving layout order.
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
