/*
 * Feeds data messages and new tokens straight into the push messaging service, which Robolectric
 * builds, and checks what the service posts and what reaches the server. The service is created
 * lazily, on first use. The notifications getter reads the posted list from the notification
 * manager's shadow on every access.
 */
package org.fenvotra.dailystudy

import android.app.Notification
import android.app.NotificationManager

import com.google.firebase.messaging.RemoteMessage

import org.fenvotra.dailystudy.host.Host
import org.fenvotra.dailystudy.services.MyFirebaseMessagingService
import org.fenvotra.dailystudy.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class PushTest : AppTest() {

    private val service by lazy { Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get() }
    private val notifications get() = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Wraps the key/value pairs as the data payload of a message addressed to app@fcm.
     */
    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(*data)).build())

    @Test
    fun aDataMessagePostsOneNotificationThatOpensTheApp() {
        startApp()  // creates the "DailyStudyChannel" channel
        receive("title" to "New lesson", "message" to "Today's lessons are ready")
        // single() proves that one message gives exactly one notification.
        val posted = notifications.single()
        assertEquals("DailyStudyChannel", posted.channelId)
        assertEquals("New lesson", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Today's lessons are ready", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Today's lessons are ready", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
        receive("message" to "No title")
        // Without a title, the app name is used; single() still holds, so the second notification
        // took the first's place instead of adding one.
        assertEquals("Daily Study", notifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun aNewTokenIsSentToTheServerAndAnErrorTakesTheErrorPath() {
        service.onNewToken("token-1")
        assertTrue(Host.settle { server.registrations().isNotEmpty() })
        assertEquals("token-1", server.registrations().single().deviceToken())
        // The registration carries the device token and the language en.
        assertEquals("en", server.registrations().single().language())
        // an empty token is refused by the server
        service.onNewToken("")
        // An Analytics log line that contains Push_Registration and value=0 marks the refused
        // registration.
        assertTrue(Host.settle { ShadowLog.getLogsForTag("Analytics").any { it.msg.contains("Push_Registration") && it.msg.contains("value=0") } })
    }
}
