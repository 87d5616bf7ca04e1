// Stand-in for React Native's ReactApplicationContext (react-android is not served here): as in the
// host, it wraps the application's real Context.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

/**
 * React Native's class extends ReactContext; this one extends ContextWrapper directly.
 */
open class ReactApplicationContext(context: Context) : ContextWrapper(context.applicationContext)
