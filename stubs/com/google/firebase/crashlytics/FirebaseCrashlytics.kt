// Stand-in for Firebase Crashlytics, whose crash-report servers can't be had here: it keeps the user id that
// crash reports would carry. Called members only.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    /** The id that setUserId kept last. */
    var user: String? = null
        private set

    fun setUserId(identifier: String) {
        user = identifier
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
