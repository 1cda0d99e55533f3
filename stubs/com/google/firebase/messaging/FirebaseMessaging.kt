// Stand-in for Firebase Cloud Messaging's client, which needs Google Play services and Google's servers: the
// registration token is one that this instance generates. Called members only.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val generated = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Tasks.forResult(generated)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
