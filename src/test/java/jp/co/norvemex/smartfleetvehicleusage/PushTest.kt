/*
 * These tests cover Firebase messaging and remote config as the app uses them. deliver() builds
 * MyFirebaseMessagingService with the intent the platform would send, so token refreshes and
 * messages arrive without a system behind them. Tokens end up in Preferences.notificationId, and a
 * new token asks the page for an update only once the page finishes loading. Remote config comes
 * from a file named by the FirebaseRemoteConfig.SOURCE system property. The property is cleared
 * afterwards so later tests do not see it.
 */
package jp.co.norvemex.smartfleetvehicleusage

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = Page.app

    /** The system's part: delivers an intent to MyFirebaseMessagingService. */
    private fun deliver(action: String, vararg extras: Pair<String, String>) {
        val intent = Intent(action).setClass(app, MyFirebaseMessagingService::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // Creates the service and starts it with flags 0 and start id 1, as a single start would.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun tokensAreStoredAndANewOneAsksThePageForAnUpdate() {
        val page = Page.launch().loaded()
        // At launch, the token returned by FirebaseMessaging is stored.
        assertEquals(FirebaseMessaging.getInstance().token.result, Preferences.notificationId)
        page.evaluated()
        deliver(FirebaseMessagingService.ACTION_NEW_TOKEN, FirebaseMessagingService.EXTRA_TOKEN to "token-2")
        // A new token is stored at once, but nothing reaches the page yet.
        assertEquals(emptyList<String>(), page.evaluated())
        assertEquals("token-2", Preferences.notificationId)
        page.finishLoading()
        // The update request goes out only after onPageFinished.
        assertEquals(listOf("receiveUpdateRequest()"), page.evaluated())
    }

    @Test
    fun offlineLaunchKeepsTheStoredToken() {
        DeviceInfo.notificationId = "token-1"
        // With no default network active, launch must not overwrite the token preset in
        // DeviceInfo.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        Page.launch().loaded()
        assertEquals("token-1", Preferences.notificationId)
    }

    @Test
    fun messagesArePostedOnChannel01() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // single() fails if more than one notification exists, so the second message must replace
        // the first rather than add one.
        fun shown() = notifications.allNotifications.single().let {
            it.channelId to it.extras.getString(Notification.EXTRA_TEXT)
        }
        // A data payload's message key and a notification body both become the text shown on
        // channel_01.
        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "message" to "data text")
        assertEquals("channel_01" to "data text", shown())
        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT, RemoteMessage.EXTRA_NOTIFICATION_BODY to "body text")
        assertEquals("channel_01" to "body text", shown())
    }

    @Test
    fun newerRequiredVersionAsksForTheUpdate() {
        val source = File.createTempFile("remote-config", ".json")
        System.setProperty(FirebaseRemoteConfig.SOURCE, source.path)
        try {
            // 2.1.0 is newer than the app version 2.0.11 that BridgeTest expects, so launch shows
            // the update dialog.
            source.writeText("""{"required_version":"2.1.0"}""")
            val page = Page.launch().loaded()
            page.evaluated()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(app.getString(R.string.update_required_title), shadowOf(dialog).title)
            assertFalse(shadowOf(dialog).isCancelable)
            shadowOf(page.activity).clearNextStartedActivities()
            // The positive button opens the store details page for this package.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            page.evaluated()
            assertEquals("market://details?id=jp.co.norvemex.smartfleetvehicleusage",
                shadowOf(page.activity).nextStartedActivity.dataString)

            // Clears recorded dialogs, so the null check below sees only the next launch.
            ShadowAlertDialog.reset()
            // An equal required version must show no dialog.
            source.writeText("""{"required_version":"2.0.11"}""")
            Page.launch().loaded().evaluated()
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        } finally {
            System.clearProperty(FirebaseRemoteConfig.SOURCE)
        }
    }
}
