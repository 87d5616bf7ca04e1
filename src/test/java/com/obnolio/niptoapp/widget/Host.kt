package com.obnolio.niptoapp.widget

import android.content.Context
import android.os.Looper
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
    WorkManagerTestInitHelper.initializeTestWorkManager(it, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
}

/** Starts the backend stand-in with [day] and points the widget preferences at it, as the JS side does. */
fun Context.backend(day: JSONObject, token: String = "token-1"): WidgetBackend {
    val backend = WidgetBackend(day.toString(), token)
    WidgetStore.preferences(this).edit()
        .putString("widgetApiUrl", backend.start())
        .putString("widgetAuthToken", token)
        .commit()
    return backend
}

fun Context.work(uniqueName: String): List<WorkInfo> = WorkManager.getInstance(this).getWorkInfosForUniqueWork(uniqueName).get()

/** Runs the main looper until [value] gives something, for work that ends on other threads. */
fun <T> await(value: () -> T?): T {
    repeat(300) {
        value()?.let { return it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
    error("timed out")
}
