// Stand-in for React Native's BaseReactPackage (react-android is not served here): the members that
// ObnolioWidgetPackage overrides, which a React Native host calls.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * Unlike React Native's BaseReactPackage, this one does not implement ReactPackage.
 */
abstract class BaseReactPackage {
    /** The module registered under [name], or null when this package has none by that name. */
    abstract fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule?

    /** The modules this package can create, by name. */
    abstract fun getReactModuleInfoProvider(): ReactModuleInfoProvider
}
