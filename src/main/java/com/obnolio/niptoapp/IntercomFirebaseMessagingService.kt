package com.obnolio.niptoapp

import com.google.firebase.messaging.RemoteMessage
import com.intercom.reactnative.IntercomModule
import expo.modules.notifications.service.ExpoFirebaseMessagingService

/**
 * Extends ExpoFirebaseMessagingService so that Intercom pushes go to
 * Intercom's native SDK. Refreshed tokens are handed to Intercom as well
 * as to expo; messages Intercom doesn't claim fall back to expo's
 * default handling.
 */
class IntercomFirebaseMessagingService : ExpoFirebaseMessagingService() {
  override fun onNewToken(refreshedToken: String) {
    // Intercom and expo both need the refreshed token.
    IntercomModule.sendTokenToIntercom(application, refreshedToken)
    super.onNewToken(refreshedToken)
  }

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    // Intercom pushes go only to Intercom's SDK and never reach expo's handler; all other messages
    // are left to expo.
    if (IntercomModule.isIntercomPush(remoteMessage)) {
      IntercomModule.handleRemotePushMessage(application, remoteMessage)
    } else {
      super.onMessageReceived(remoteMessage)
    }
  }
}
