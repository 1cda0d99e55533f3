/*
 * Shows Firebase Cloud Messaging messages as notifications that open MainActivity, and broadcasts
 * refreshed registration tokens to the app. A data entry named "message" and a notification body
 * each post a notification. All of them use id 0, so each new one replaces the one shown before.
 * Tokens go out as a broadcast with action Constants.ACTION_TOKEN_CHANGED, with the token under
 * EXTRA_TOKEN.
 */
package jp.co.norvemex.smartfleetvehicleusage

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "MyFirebaseMessagingService"
        private const val PACKAGE_NAME = "jp.co.norvemex.smartfleetvehicleusage.myfirebasemessagingservice"
        const val EXTRA_TOKEN = "$PACKAGE_NAME.token"
        private const val CHANNEL_ID = "channel_01"
    }

    /**
     * FCM calls this for notification payloads only while the app is in the foreground; data
     * payloads arrive here in either state.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d(TAG, "From: ${remoteMessage.from}")

        Log.d(TAG, "Message data payload: ${remoteMessage.data}")
        remoteMessage.data["message"]?.let { body -> sendNotification(body) }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let { notification ->
            Log.d(TAG, "Message Notification Body: ${notification.body}")
            // A notification without a body still posts, with empty text.
            val body: String = notification.body ?: ""
            sendNotification(body)
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(messageBody: String) {
        val intent: Intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP brings an existing MainActivity forward and closes the activities above it,
        // instead of stacking a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val requestCode: Int = 0
        // FLAG_ONE_SHOT lets the intent fire only once; request code 0 makes every notification
        // share the same PendingIntent.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT)
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentText(messageBody)
            .setColor(getColor(R.color.colorPrimary))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pendingIntent)
        val manager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel: NotificationChannel = NotificationChannel(
                CHANNEL_ID, getString(R.string.channel_push),
                NotificationManager.IMPORTANCE_DEFAULT)
            channel.enableVibration(true)
            manager.createNotificationChannel(channel)
        }

        // Because the id is fixed at 0, a later notification replaces the earlier one rather than
        // adding another.
        manager.notify(0, builder.build())
    }

    /**
     * Broadcasts the newly generated token to the app.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        try {
            // An implicit broadcast with no package set, so any receiver registered for this
            // action gets the token under EXTRA_TOKEN.
            val intent = Intent()
            intent.putExtra(EXTRA_TOKEN, token)
            intent.action = Constants.ACTION_TOKEN_CHANGED
            baseContext.sendBroadcast(intent)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        Log.d(TAG, "generated token: $token")
    }
}
