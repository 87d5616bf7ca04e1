/*
 * Robolectric test of IntercomFirebaseMessagingService: a new token must reach both IntercomModule
 * and ExpoFirebaseMessagingService, while each push reaches exactly one of them.
 */
package com.obnolio.niptoapp

import com.google.firebase.messaging.RemoteMessage
import com.intercom.reactnative.IntercomModule
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Test
    fun `tokens go to Intercom and Expo, a push to Intercom only when it is Intercom's`() {
        val service = Robolectric.buildService(IntercomFirebaseMessagingService::class.java).create().get()
        service.onNewToken("token-7")
        assertEquals(listOf("token-7"), IntercomModule.tokens)
        assertEquals(listOf("token-7"), ExpoFirebaseMessagingService.tokens)

        // Only the intercom_push_type data key separates the two messages, so the test expects
        // routing to hinge on it.
        val intercom = RemoteMessage.Builder("sender@fcm").addData("intercom_push_type", "notification").build()
        val other = RemoteMessage.Builder("sender@fcm").addData("title", "Walk the dog").build()
        service.onMessageReceived(intercom)
        service.onMessageReceived(other)
        // Exact list checks on both sides mean a message delivered to both would fail.
        assertEquals(listOf(intercom), IntercomModule.messages)
        assertEquals(listOf(other), ExpoFirebaseMessagingService.messages)
    }
}
