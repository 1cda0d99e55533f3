/*
 * Keeps the app's persisted settings and state in the default SharedPreferences: a last-sent
 * timestamp, the device and notification ids, whether location updates are requested, the update
 * interval, and one unsent event string. Call setUp once with a Context before any other member,
 * because every getter and setter reads the shared preferences field. Setters write asynchronously
 * with apply, and getters fall back to defaults for keys never written.
 */
package jp.co.norvemex.smartfleetvehicleusage

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.preference.PreferenceManager

import java.util.Date

/**
 * Provides access to SharedPreferences for location to Activities and Services.
 */
object Preferences {
    private lateinit var preferences: SharedPreferences

    private const val KEY_UNSENT_EVENT = "unsent-event-params"
    private const val KEY_DEVICE_ID = "device-id"
    private const val KEY_NOTIFICATION_ID = "notification-id"
    private const val KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates"
    private const val KEY_LOCATION_UPDATE_INTERVAL = "location-update-interval"
    private const val KEY_LAST_SENT_TIME_LONG = "last-sent-time-long"

    /**
     * Must run before any other member; otherwise the lateinit field throws
     * UninitializedPropertyAccessException.
     */
    fun setUp(context: Context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Returns the stored millisecond timestamp, or the caller's time argument when
     * setLastUpdatedDate has never run.
     */
    fun getLastUpdatedDate(time: Long):Long {
        return preferences.getLong(KEY_LAST_SENT_TIME_LONG, time)
    }

    fun setLastUpdatedDate() {
        val sp = preferences.edit()
        // Stores the current time as epoch milliseconds.
        sp.putLong(KEY_LAST_SENT_TIME_LONG, Date().time)
        sp.apply()
    }

    /**
     * Reads as an empty string when never set, so callers cannot tell unset from an empty value.
     */
    var deviceId: String
        get() = preferences.getString(KEY_DEVICE_ID, "") ?: ""
        set(value) {
            preferences.edit { putString(KEY_DEVICE_ID, value) }
        }

    var notificationId: String
        get() = preferences.getString(KEY_NOTIFICATION_ID, "") ?: ""
        set(value) {
            preferences.edit { putString(KEY_NOTIFICATION_ID, value) }
        }

    /**
     * Returns true if requesting location updates, otherwise returns false.
     */
    fun getRequestingLocationUpdates(): Boolean = preferences.getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false)

    /**
     * Stores the location updates state in SharedPreferences.
     * @param value The location updates state.
     */
    fun setRequestingLocationUpdates(value: Boolean) =
        preferences.edit { putBoolean(KEY_REQUESTING_LOCATION_UPDATES, value) }

    fun getLocationUpdateInterval(): Long {
        // Falls back to Constants.DEFAULT_INTERVAL_UPDATE_LOCATION until a value is stored.
        return preferences.getLong(KEY_LOCATION_UPDATE_INTERVAL, Constants.DEFAULT_INTERVAL_UPDATE_LOCATION)
    }

    fun setLocationUpdateInterval(value: Long) {
        preferences.edit { putLong(KEY_LOCATION_UPDATE_INTERVAL, value) }
    }

    var unsentEvent: String
        get() = preferences.getString(KEY_UNSENT_EVENT, "") ?: ""
        set(value) {
            preferences.edit { putString(KEY_UNSENT_EVENT, value) }
        }

}
