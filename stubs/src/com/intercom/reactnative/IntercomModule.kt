// Stand-in for Intercom's React Native IntercomModule (its source is npm-only, no Maven artifact): the
// three calls IntercomFirebaseMessagingService makes. It keeps what it is handed, as the SDK would
// register the token and show the push.
package com.intercom.reactnative

import android.app.Application
import com.google.firebase.messaging.RemoteMessage

/**
 * This is an object here, while Intercom's IntercomModule is a React Native module class with
 * these as static methods. The two lists exist only in this stub.
 */
object IntercomModule {
    /** Push tokens handed to Intercom, oldest first. */
    val tokens = mutableListOf<String>()

    /** Pushes handed to Intercom, oldest first. */
    val messages = mutableListOf<RemoteMessage>()

    @JvmStatic
    fun sendTokenToIntercom(application: Application, token: String) {
        tokens += token
    }

    /** Intercom claims the pushes whose data carries its own "intercom_" keys. */
    @JvmStatic
    fun isIntercomPush(remoteMessage: RemoteMessage): Boolean =
        remoteMessage.data.keys.any { it.startsWith("intercom_") }

    @JvmStatic
    fun handleRemotePushMessage(application: Application, remoteMessage: RemoteMessage) {
        messages += remoteMessage
    }
}
