package com.obnolio.niptoapp.widget

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The widget store exposed to JS. Two halves, one file:
 *
 * 1. A synchronous key-value store over the shared [WidgetStore] preferences.
 *
 * 2. A reload trigger. Writing to the store should be followed by [reload]
 *    so the placed widgets are redrawn.
 */
class ObnolioWidgetModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    companion object {
        /** JS-visible module name. */
        const val NAME = "ObnolioWidget"
    }

    /**
     * SupervisorJob keeps one failed render from cancelling the scope, so later reloads can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun getName(): String = NAME

    // Blocking methods run on the JS thread and return their value synchronously.

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun get(key: String): String? = WidgetStore.preferences(reactApplicationContext).getString(key, null)

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun set(key: String, value: String): Boolean {
        // apply() updates the in-memory value at once, so a following get sees it. The disk write
        // is asynchronous, and true does not confirm it landed.
        WidgetStore.preferences(reactApplicationContext).edit().putString(key, value).apply()
        return true
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun remove(key: String): Boolean {
        WidgetStore.preferences(reactApplicationContext).edit().remove(key).apply()
        return true
    }

    /** Redraw every placed widget. */
    @ReactMethod
    fun reload() {
        val appContext = reactApplicationContext.applicationContext
        ObnolioWidgets.invalidate(appContext)
        // The render is not awaited. refresh runs without waiting for it, and reload returns
        // straight away.
        scope.launch { ObnolioWidgets.render(appContext) }
        ObnolioWidgets.refresh(appContext)
    }
}
