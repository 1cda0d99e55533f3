/*
 * Wraps Firebase Remote Config: fetchConfig starts an asynchronous fetch-and-activate, and on
 * success the listener is notified so it can read values such as getRequiredVersion.
 */
package jp.co.norvemex.smartfleetvehicleusage

import android.content.ContentValues
import android.util.Log

import com.google.android.gms.tasks.Task
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig

object RemoteConfigWrapper {
    private val remoteConfig = Firebase.remoteConfig
    var listener: RemoteConfigListener? = null

    fun fetchConfig() {
        remoteConfig.fetchAndActivate().addOnCompleteListener { onFetchComplete(it) }
    }

    private fun onFetchComplete(task: Task<Boolean>) {
        if (task.isSuccessful) {
            // True when newly fetched values were activated, false when the active config was
            // already current.
            val updated = task.result
            Log.d(ContentValues.TAG, "Config params updated: $updated")
            // The listener is notified on every successful fetch, even when nothing changed, and
            // not at all on failure.
            listener?.didFetchRemoteConfig()
        } else {
            Log.w(ContentValues.TAG, "Fetch failed")
        }
    }

    fun getRequiredVersion(): String = remoteConfig["required_version"].asString()
}
