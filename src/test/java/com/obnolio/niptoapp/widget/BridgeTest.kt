/*
 * Checks the React Native bridge: ObnolioWidgetPackage exposes ObnolioWidgetModule under its name,
 * the module reads and writes the same preferences WidgetStore reads, and reload marks the data
 * invalidated and queues one refresh.
 */
package com.obnolio.niptoapp.widget

import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val context = host()

    @Test
    fun `the package registers the widget module and the module edits the widget preferences`() {
        val bridge = ObnolioWidgetPackage()
        val info = bridge.getReactModuleInfoProvider().getReactModuleInfos().getValue("ObnolioWidget")
        assertEquals(ObnolioWidgetModule::class.java.name, info.className)
        val react = ReactApplicationContext(context)
        // An unknown module name yields null rather than a module.
        assertNull(bridge.getModule("Other", react))
        val module = bridge.getModule(info.name, react) as ObnolioWidgetModule
        assertEquals("ObnolioWidget", module.getName())

        // Only the round trip of this value through the preferences is checked.
        assertTrue(module.set("widgetApiUrl", "http://127.0.0.1:9"))
        assertEquals("http://127.0.0.1:9", module.get("widgetApiUrl"))
        assertEquals("http://127.0.0.1:9", WidgetStore.apiUrl(context))
        module.remove("widgetApiUrl")
        assertNull(module.get("widgetApiUrl"))

        module.reload()
        assertTrue(WidgetStore.invalidatedAt(context)!! > 0)
        assertEquals(1, context.work("obnolio-widget-refresh").size)
        // The refresh ends on another thread, so await spins the looper until widgetRevision has
        // been written.
        await { WidgetStore.preferences(context).all["widgetRevision"] }
    }
}
