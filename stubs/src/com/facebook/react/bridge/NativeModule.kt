// Stand-in for React Native's NativeModule (react-android is not served here).
package com.facebook.react.bridge

/**
 * React Native's interface also declares initialize and invalidate.
 */
interface NativeModule {
    /** The name JS knows the module by. */
    fun getName(): String
}
