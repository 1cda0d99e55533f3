// Stand-in for Firebase Remote Config, whose server can't be had here: fetchAndActivate reads the parameters from
// the JSON object file that the system property remoteconfig.source names, and fails when there is none.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

class FirebaseRemoteConfig private constructor() {
    private var active = JSONObject()

    /** Succeeds with whether the activated parameters changed. */
    fun fetchAndActivate(): Task<Boolean> = try {
        val source = System.getProperty(SOURCE) ?: throw FileNotFoundException("$SOURCE is not set")
        val fetched = JSONObject(File(source).readText())
        val updated = fetched.toString() != active.toString()
        active = fetched
        Tasks.forResult(updated)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun getValue(key: String) = FirebaseRemoteConfigValue(active.optString(key, ""))

    companion object {
        const val SOURCE = "remoteconfig.source"
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseRemoteConfigValue(private val value: String) {
    fun asString() = value
}
