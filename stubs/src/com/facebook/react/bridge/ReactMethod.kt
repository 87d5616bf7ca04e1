// Stand-in for React Native's ReactMethod annotation (react-android is not served here): marks the
// methods JS may call, blocking ones returning their value synchronously.
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)
