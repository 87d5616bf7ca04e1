/*
 * Exposes ObnolioWidgetModule to React Native under the name "ObnolioWidget": getModule builds it
 * on request, and the info provider describes it under the same name.
 */
package com.obnolio.niptoapp.widget

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ObnolioWidgetPackage : BaseReactPackage() {
    /**
     * Any name other than "ObnolioWidget" yields null. It must match the key and name registered
     * below.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == "ObnolioWidget") ObnolioWidgetModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
        ReactModuleInfoProvider {
            // The map key and the first ReactModuleInfo argument must both equal the string
            // checked in getModule, or the module is described but never created.
            mapOf("ObnolioWidget" to ReactModuleInfo("ObnolioWidget", ObnolioWidgetModule::class.java.name, false, false, false, false))
        }
}
