// Stand-in for Firebase Cloud Messaging's message: made from a delivered intent's extras, where EXTRA_FROM is
// the sender, EXTRA_NOTIFICATION_BODY the notification's body and every other string extra a data entry.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(extras: Bundle) {
    val from: String? = extras.getString(EXTRA_FROM)

    val data: Map<String, String> = extras.keySet()
        .filter { it != EXTRA_FROM && it != EXTRA_NOTIFICATION_BODY }
        .mapNotNull { key -> extras.getString(key)?.let { key to it } }
        .toMap()

    val notification: Notification? = extras.getString(EXTRA_NOTIFICATION_BODY)?.let { Notification(it) }

    class Notification(val body: String?)

    companion object {
        const val EXTRA_FROM = "from"
        const val EXTRA_NOTIFICATION_BODY = "notification.body"
    }
}
