/*
 * Tracks the device position through the fused location client and turns each fused fix into a
 * JSON message that MqttService publishes. setUp must run first, since it fills the lateinit
 * clients that every request, removal and last-location call uses. On API 24 and above, with fine
 * location permission, a GNSS status callback runs beside the fused updates and keeps
 * satellitesCount at the number of satellites used in the latest fix. onNewLocation reads that
 * count to overwrite the accuracy of weak fixes. The latest fix sits in one shared field, written
 * by fused callbacks, getLastLocation and setLocation alike.
 */
package jp.co.norvemex.smartfleetvehicleusage

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.SettingsClient
import org.json.JSONObject

object LocationService : LocationListener {

    private val TAG = LocationService::class.simpleName
    private val SERVICE_ID = "SFVU"
    private val SENT_BY = "$SERVICE_ID/Android"
    /**
     * Accuracy, in metres, written onto fixes taken with THRESHOLD_SATELLITES or fewer satellites
     * in use.
     */
    private const val ABNORMAL_ACCURACY_VALUE = 999999f
    private const val THRESHOLD_SATELLITES = 3
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var settingsClient: SettingsClient
    lateinit var locationManager: LocationManager
    private var location: Location? = null

    /**
     * Satellites used in the latest GNSS fix; it stays -1 until the first status arrives, and
     * onNewLocation also treats -1 as too few on API 24 and above.
     */
    var satellitesCount = -1

    /**
     * Must be called before requestLocationUpdates, removeLocationUpdates or getLastLocation,
     * which read these lateinit fields and would otherwise throw
     * UninitializedPropertyAccessException.
     */
    fun setUp(context: Context) {
        Log.i(TAG, "start setup")
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        settingsClient = LocationServices.getSettingsClient(context)
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }
    /**
     * Null below API 24, where GnssStatus does not exist; every use sits behind the same API
     * check, so the non-null assertions there hold.
     */
    private val gnssStatusCallback: GnssStatus.Callback? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            object : GnssStatus.Callback() {
                override fun onStarted() {
                    super.onStarted()
                    Log.d(TAG, "GnssStatusCallback > onStarted")
                }

                override fun onStopped() {
                    super.onStopped()
                    Log.d(TAG, "GnssStatusCallback > onStopped")
                }

                override fun onFirstFix(ttffMillis: Int) {
                    super.onFirstFix(ttffMillis)
                    Log.d(TAG, "GnssStatusCallback > onFirstFix: $ttffMillis")
                }

                override fun onSatelliteStatusChanged(status: GnssStatus) {
                    super.onSatelliteStatusChanged(status)
                    val satellitesSum = status.satelliteCount
                    // Counts only satellites used in the fix, not all visible ones; for example, 9
                    // visible with 4 used gives satellitesCount 4.
                    var fixedSatellitesCount = 0
                    for (i in 0 until satellitesSum) {
                        if (status.usedInFix(i)) {
                            fixedSatellitesCount++
                        }
                    }
                    this@LocationService.satellitesCount = fixedSatellitesCount
                    Log.d(
                        TAG,
                        "GnssStatusCallback > satellites: $satellitesSum, fixedSatellites: $fixedSatellitesCount"
                    )
                }
            }
        } else {
            null
        }

    /**
     * Returns the [LocationRequest] object.
     */
    fun getLocationRequest(): LocationRequest {
        // Interval and fastest interval are equal, so updates never arrive more often than
        // DeviceInfo.locationUpdateInterval milliseconds, even when other apps request faster
        // ones.
        val locationRequest = LocationRequest()
        locationRequest.interval = DeviceInfo.locationUpdateInterval
        locationRequest.fastestInterval = DeviceInfo.locationUpdateInterval
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        return locationRequest
    }

    // region location request
    fun requestLocationUpdates() {
        Log.i(TAG, "Requesting location updates")

        // get gnss status
        if (App.checkPermissions(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.registerGnssStatusCallback(gnssStatusCallback!!)
                // A minimum distance of 0 means GPS updates are limited by time alone.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    DeviceInfo.locationUpdateInterval, 0f, this
                )
            }
        }

        // Fused results are delivered on the calling thread's looper and reach onNewLocation
        // through locationCallback.
        fusedLocationClient.requestLocationUpdates(
            getLocationRequest(),
            locationCallback,
            Looper.myLooper()
        )
    }
    // endregion

    /**
     *  Removes location updates from the LocationManager and the FusedLocationApi.
     */
    fun removeLocationUpdates() {
        Log.i(TAG, "Removing location updates")
        // Uses the same API check as requestLocationUpdates, so the GNSS callback is unregistered
        // only where it could have been registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.removeUpdates(this)
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback!!)
        }

        fusedLocationClient.removeLocationUpdates(locationCallback)
            .addOnCompleteListener {
                DeviceInfo.isRequestingLocationUpdates = false
            }
    }

    /**
     * Fetches the last known location and stores it when available.
     */
    fun getLastLocation() {
        try {
            // Asynchronous: location changes later, and only when the task succeeds with a
            // non-null result; otherwise the previous value stays.
            fusedLocationClient.lastLocation.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    location = task.result
                } else {
                    Log.w(TAG, "Failed to get location.")
                }
            }
        } catch (unlikely: SecurityException) {
            Log.e(TAG, "Lost location permission.$unlikely")
        }
    }

    fun getLocation(): Location? {
        return this.location
    }

    fun setLocation(location: Location?) {
        this.location = location
    }

    // region callback
    /**
     * Callback for Location events.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            locationResult?.let {
                onNewLocation(it.lastLocation)
            }
        }
    }

    private fun onNewLocation(loc: Location) {
        Log.d(TAG, "New location: $loc, ${loc.time}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Example: with 3 satellites used, or before any status (-1), accuracy becomes 999999;
            // with 4 used, the fused accuracy is kept. The altered Location is what gets stored
            // and published.
            if (satellitesCount <= THRESHOLD_SATELLITES) {
                loc.accuracy = ABNORMAL_ACCURACY_VALUE
            }
        }
        location = loc
        MqttService.sendLocation(locMessage(loc))
    }

    /**
     * Builds the payload for each fix: times, coordinates and speed as strings, altitude and
     * accuracy only when the fix has them, bearing or "-1" when it is missing, and battery fields
     * only when non-blank.
     */
    private fun locMessage(loc: Location) : JSONObject {
        val batteryStatus = this.batteryStatus()
        val payload = JSONObject()
        payload.put("sid", this.SERVICE_ID)
        payload.put("sntby", this.SENT_BY)
        payload.put("sntdt", FlareProperties.getDate())
        payload.put("lupdt", FlareProperties.getDate(loc.time))
        payload.put("lat", loc.latitude.toString())
        payload.put("lng", loc.longitude.toString())
        payload.put("igns", loc.provider)
        if (loc.hasAltitude()) {
            payload.put("alt", loc.altitude.toString())
        }
        payload.put("gspd", loc.speed.toString())
        if (loc.hasAccuracy()) {
            payload.put("hacc", loc.accuracy.toString())
        }
        if (loc.hasBearing()) {
            payload.put("deg", loc.bearing.toString())
        } else {
            payload.put("deg", "-1")
        }
        // The pair holds the status text first and the level percentage second; an empty level is
        // left out rather than sent.
        if (!batteryStatus.second.isBlank()) {
            payload.put("btlv", batteryStatus.second)
        }
        if (!batteryStatus.first.isBlank()) {
            payload.put("btst", batteryStatus.first)
        }
        return payload
    }

    /**
     * Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
     * subscribing to later ones.
     */
    private fun batteryStatus(): Pair<String, String> {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus: Intent? = App.context?.registerReceiver(null, intentFilter)
        var result: Pair<String, String>? = null
        if (null != batteryStatus) {
            val status: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val level: Float = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1).toFloat()
            val scale: Float = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1).toFloat()
            // Level is scaled to a whole percent: level 45 of scale 200 gives 22.5, truncated to
            // "22". If either extra is missing (-1), the percentage is empty.
            val levelPercentage = if (level > -1 && scale > -1) {
                (level / scale * 100f).toInt().toString()
            } else {
                ""
            }
            result = Pair(
                FlareProperties.getBatteryStatus(status),
                levelPercentage
            )
        }
        // With no context or no sticky intent, the status falls back to
        // FlareProperties.getBatteryStatus(0) and the level is empty.
        return result ?: Pair(FlareProperties.getBatteryStatus(0), "")
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    override fun onProviderEnabled(provider: String) {

    }

    override fun onProviderDisabled(provider: String) {

    }

    /**
     * Left empty, so fixes from the GPS provider request are discarded; stored and published
     * locations come only from locationCallback.
     */
    override fun onLocationChanged(location: Location) {

    }
    // endregion
}
