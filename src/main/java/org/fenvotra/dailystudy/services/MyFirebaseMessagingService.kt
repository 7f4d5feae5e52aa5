package org.fenvotra.dailystudy.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage


import org.fenvotra.dailystudy.R
import org.fenvotra.dailystudy.api.callback.AppHttpCallback
import org.fenvotra.dailystudy.api.requests.UpdatePushTokenRequest
import org.fenvotra.dailystudy.api.requests.UpdateTokenResponse
import org.fenvotra.dailystudy.app.Analytics
import org.fenvotra.dailystudy.ui.MainActivity

/**
 * Turns FCM data messages into a single notification and sends refreshed registration tokens to
 * the app server.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Called when message is received.
     *
     * @param message FCM message received.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data

        // Only the data map is read; a notification block in the message is ignored here.
        sendNotification(
            alert = data,
        )
    }

    /**
     * Called if FCM registration token is updated. Note that this is called when the FCM registration
     * token is initially generated so this is where you would retrieve the token.
     */
    override fun onNewToken(token: String) {
        Log.d(LOG_TAG, "Refreshed token: $token")

        // Send the FCM registration token to the app server.
        sendRegistrationToServer(token)
    }

    /**
     * Sends the token to the app server and reports the result to analytics.
     *
     * @param registrationId The new token.
     */
    private fun sendRegistrationToServer(registrationId: String?) {
        val context = this.applicationContext
        // The language is always sent as "en". The Push_Registration event records the outcome:
        // value and custom metric 1 are 1 on success and 0 on error.
        var request = UpdatePushTokenRequest(
            regId = registrationId,
            language = "en",
            callback = object : AppHttpCallback<UpdateTokenResponse>(context) {
                override fun onSuccess(data: UpdateTokenResponse?) {
                    // Analytics.from may return null, and then no event is sent.
                    val analytics = Analytics.from(this@MyFirebaseMessagingService)
                    analytics?.sendEvent("Push_Registration", eventValue = 1L, customMetrics = hashMapOf(1 to 1L))
                }

                override fun onError(errorMessage: String?) {
                    val analytics = Analytics.from(this@MyFirebaseMessagingService)
                    analytics?.sendEvent("Push_Registration", eventValue = 0L, customMetrics = hashMapOf(1 to 0L))
                }
            }
        )
        request.execute()
    }

    /**
     * Create and show a notification containing the received FCM message.
     * Tapping it opens the main screen.
     *
     * @param alert FCM message data received, read for "title" and "message".
     */
    private fun sendNotification(alert: Map<String, String>?) {
        try {
            if (alert != null) {
                // Get an instance of NotificationManager
                val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

                // Create pending intent for application launching
                val intentMainActivity = Intent(this, MainActivity::class.java)
                val pendingIntentMainActivity = PendingIntent.getActivity(this, 0, intentMainActivity, PendingIntent.FLAG_IMMUTABLE)

                // The title defaults to the app name and is replaced below when the data carries a
                // non-null "title".
                val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(getColor(R.color.colorPrimary))
                    .setContentTitle(resources.getString(R.string.app_name))

                if (alert.containsKey("title") && alert["title"] != null) {
                    builder.setContentTitle(alert["title"]!!)
                }

                if (alert.containsKey("message") && alert["message"] != null) {
                    builder.setContentText(alert["message"]!!)
                    // The collapsed notification shows the text on one line, and BigTextStyle
                    // shows the full message when expanded.
                    builder.setStyle(NotificationCompat.BigTextStyle().bigText(alert["message"].toString()))
                }

                // Build and issue notification.
                builder.setContentIntent(pendingIntentMainActivity)
                builder.setAutoCancel(true)

                // The fixed NOTIFICATION_ID means each new message replaces the previous
                // notification instead of stacking.
                notificationManager.notify(NOTIFICATION_ID, builder.build())
            } else {
                Log.d(LOG_TAG, "json == null")
            }
        } catch (e: Exception) {
            // Any failure while building or posting is only logged, so the message is dropped
            // without a notification.
            Log.e(LOG_TAG, "could not post the notification", e)
        }
    }

    companion object {
        /**
         * Notifications are posted to this channel id, so on Android 8 and later a channel with
         * this id must exist for them to appear.
         */
        const val NOTIFICATION_CHANNEL_ID = "DailyStudyChannel"
        private const val LOG_TAG = "MyFcmListenerService"
        private const val NOTIFICATION_ID = 1
    }
}
