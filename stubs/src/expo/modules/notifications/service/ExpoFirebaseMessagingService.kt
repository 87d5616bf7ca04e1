// Stand-in for expo-notifications' ExpoFirebaseMessagingService (its source is npm-only, no Maven
// artifact): a real FirebaseMessagingService that keeps the tokens and messages it is handed, where
// Expo would hand them on to its JS listeners.
package expo.modules.notifications.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(refreshedToken: String) {
        tokens += refreshedToken
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        messages += remoteMessage
    }

    /**
     * These lists exist only in this stub and every instance shares them. Nothing here clears
     * them, so entries outlive each message.
     */
    companion object {
        /** Tokens handed to Expo, oldest first. */
        val tokens = mutableListOf<String>()

        /** Messages handed to Expo, oldest first. */
        val messages = mutableListOf<RemoteMessage>()
    }
}
