// Stand-in for Firebase Cloud Messaging's client, which needs Google Play services and Google's servers: the
// registration token is one that this instance generates, and fetching it fails while the device has no network,
// as the real client's does. Called members only.
package com.google.firebase.messaging

import android.app.ActivityThread
import android.net.ConnectivityManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val generated = UUID.randomUUID().toString()

    val token: Task<String>
        get() = if (ActivityThread.currentApplication().getSystemService(ConnectivityManager::class.java).activeNetwork != null)
            Tasks.forResult(generated) else Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
