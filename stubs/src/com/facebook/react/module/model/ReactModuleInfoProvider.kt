// Stand-in for React Native's ReactModuleInfoProvider (react-android is not served here).
package com.facebook.react.module.model

fun interface ReactModuleInfoProvider {
    /** The package's modules, keyed by name. */
    fun getReactModuleInfos(): Map<String, ReactModuleInfo>
}
