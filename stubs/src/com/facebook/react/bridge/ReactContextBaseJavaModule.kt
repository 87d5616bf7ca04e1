// Stand-in for React Native's ReactContextBaseJavaModule (react-android is not served here): a native
// module that keeps the context it was created with.
package com.facebook.react.bridge

/**
 * React Native's version extends BaseJavaModule; this one implements NativeModule directly.
 */
abstract class ReactContextBaseJavaModule(
    protected val reactApplicationContext: ReactApplicationContext,
) : NativeModule
