/*
 * These end-to-end tests cover tracking. jso.sendTrackingStart stores the device id, sets the
 * tracking flag and starts ForegroundLocationService. The service publishes each location through
 * paho's MqttService to the staging broker, where a separate MqttClient subscriber receives it.
 * Page.paho must run before launch so the app's bind finds the service. Tests that need the broker
 * down call build/broker.sh, and restart the broker in a finally block.
 */
package jp.co.norvemex.smartfleetvehicleusage

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private companion object {
        /**
         * This broker URI is shared by the subscriber and by the handle the app's client is stored
         * under.
         */
        const val BROKER = "ssl://mqtt.staging.example:41883"
    }

    private val app = Page.app
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))

    /**
     * Builds a fix with fixed accuracy, bearing, altitude and speed. The realtime nanos follow
     * from the time in milliseconds, so 9000 ms gives 9,000,000,000 ns.
     */
    private fun fix(lat: Double, lng: Double, at: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 12f; bearing = 90f; altitude = 5.0; speed = 3f; time = at
        elapsedRealtimeNanos = at * 1000000
    }

    /** Waits until paho's service holds a connection to the staging broker for the app's client [did]. */
    private fun Page.waitForConnection(
        paho: ServiceController<org.eclipse.paho.android.service.MqttService>, did: String) {
        // MqttService keys its clients by broker, device id and package name joined with colons.
        val handle = "$BROKER:$did:${app.packageName}"
        // An exception while no client is registered yet counts as not connected.
        waitFor { runCatching { paho.get().isConnected(handle) }.getOrDefault(false) }
    }

    /**
     * Builds a GNSS status with the given number of GPS satellites, numbered from 1, each marked
     * as used in the fix.
     */
    private fun satellites(used: Int): GnssStatus = GnssStatus.Builder().apply {
        repeat(used) { addSatellite(GnssStatus.CONSTELLATION_GPS, it + 1, 30f, 0f, 0f, true, true, true, false, 0f, false, 0f) }
    }.build()

    @Test
    fun trackingPublishesEachLocationToTheBroker() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // The count starts at -1, so the first message carries hacc 999999.0 rather than the fix's
        // 12.0.
        LocationService.satellitesCount = -1
        DeviceInfo.locationUpdateInterval = 1000
        val paho = Page.paho()
        val received = LinkedBlockingQueue<JSONObject>()
        val subscriber = MqttClient(BROKER, "subscriber", MemoryPersistence())
        subscriber.connect(MqttConnectOptions().apply {
            userName = "MQTT_USER_PLACEHOLDER"; password = "MQTT_PASSWORD_PLACEHOLDER".toCharArray()
        })
        // Subscribes to the device's own location topic at QoS 2.
        subscriber.subscribe("/loc/v3/DID7", 2) { _, message -> received.add(JSONObject(String(message.payload))) }
        val page = Page.launch()
        page.jso.sendTrackingStart("DID7")
        assertEquals("DID7", Preferences.deviceId)
        assertEquals("DID7", FirebaseCrashlytics.getInstance().user)
        assertTrue(Preferences.getRequestingLocationUpdates())
        val service = Page.startedService(ForegroundLocationService::class.java)
        // The foreground service must show notification id 1 on channel_02.
        assertEquals(1, shadowOf(service.get()).lastForegroundNotificationId)
        assertEquals("channel_02", shadowOf(service.get()).lastForegroundNotification.channelId)
        page.waitForConnection(paho, "DID7")
        // This sticky battery broadcast supplies the first message's battery fields: level 50 of
        // scale 100 gives btlv 50, and status 2 gives btst 2.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, 2))

        locations.simulateLocation(fix(35.5, 139.25, 1000))
        page.waitFor { received.size == 1 }
        // Four satellites are reported before the second fix, so that message carries the real
        // accuracy of 12.0.
        locations.simulateGnssStatus(satellites(4))
        locations.simulateLocation(fix(35.75, 139.5, 9000))
        page.waitFor { received.size == 2 }

        val first = received.take()
        assertEquals("SFVU", first.getString("sid"))
        assertEquals("SFVU/Android", first.getString("sntby"))
        // lupdt is the fix time of 1000 ms formatted in UTC, as in RulesTest.
        assertEquals("1970/01/01 00:00:01.000", first.getString("lupdt"))
        assertEquals(listOf("35.5", "139.25", "gps", "5.0", "3.0", "90.0", "50", "2", "999999.0"),
            listOf("lat", "lng", "igns", "alt", "gspd", "deg", "btlv", "btst", "hacc").map { first.getString(it) })
        val second = received.take()
        assertEquals("35.75", second.getString("lat"))
        assertEquals("12.0", second.getString("hacc"))
        subscriber.disconnect()
        service.destroy()
        paho.destroy()
    }

    /**
     * Runs the broker script and fails the test unless it exits with 0.
     */
    private fun broker(command: String) = check(ProcessBuilder("bash", "build/broker.sh", command).start().waitFor() == 0)

    @Test
    fun trackingConnectsOnceTheBrokerIsUp() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val paho = Page.paho()
        val page = Page.launch()
        page.jso.sendTrackingStart("DID6")
        // The broker is stopped before the service starts, so the first connection attempt fails
        // and MqttService logs the failure.
        broker("stop")
        val service = try {
            Page.startedService(ForegroundLocationService::class.java).also {
                page.waitFor { ShadowLog.getLogsForTag("MqttService").any { it.msg.startsWith("IMqttActionListener > Failed") } }
            }
        } finally {
            // The broker is restarted even if the wait above times out.
            broker("start")
        }
        // Advances the main looper's clock by 10 seconds so a pending reconnect can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        page.waitForConnection(paho, "DID6")
        service.destroy()
        paho.destroy()
    }

    @Test
    fun endingTrackingRemovesUpdatesAndClearsTheFlag() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val paho = Page.paho()
        val page = Page.launch()
        page.jso.sendTrackingStart("DID8")
        val service = Page.startedService(ForegroundLocationService::class.java)
        // Tracking must leave exactly two GPS update listeners registered.
        assertEquals(2, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)

        // Ending tracking stops the service. Once it is destroyed, the flag clears, no GPS
        // listener remains and the stored flag is false.
        page.jso.sendTrackingEnd()
        assertEquals(ForegroundLocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        page.waitFor { !DeviceInfo.isRequestingLocationUpdates }
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        assertFalse(Preferences.getRequestingLocationUpdates())
        paho.destroy()
    }

    @Test
    fun withoutPermissionTrackingAsksAndGrantingStartsTheService() {
        val page = Page.launch()
        shadowOf(app).clearStartedServices()
        // A blank device id is ignored, and the tracking flag stays off.
        page.jso.sendTrackingStart(" ")
        assertFalse(DeviceInfo.isRequestingLocationUpdates)
        page.jso.sendTrackingStart("DID9")
        // Without permission, no service starts; the app asks for fine location instead.
        assertNull(shadowOf(app).peekNextStartedService())
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(page.activity).lastRequestedPermission.requestedPermissions[0])

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Granting under request code 34 starts the service.
        page.activity.onRequestPermissionsResult(34, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_GRANTED))
        assertEquals(ForegroundLocationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun infoFreqLevelSetsTheNextRequestsInterval() {
        val page = Page.launch()
        // Level 3 gives 30000 ms, matching the table in RulesTest.
        page.jso.setInfoFreqLevel("""{"lvl":3}""")
        assertEquals(30000L, LocationService.getLocationRequest().interval)
        page.jso.setInfoFreqLevel("""{"lvl":99,"sec":45}""")
        assertEquals(45000L, LocationService.getLocationRequest().interval)
        // Invalid JSON and a level-less object both leave the stored interval at 45000 ms.
        page.jso.setInfoFreqLevel("not json")
        page.jso.setInfoFreqLevel("""{"sec":5}""")
        assertEquals(45000L, Preferences.getLocationUpdateInterval())
    }

    @Test
    fun launchWithTheTrackingFlagStartsTheServiceAgain() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Launching with the tracking flag set and permission granted starts the service again.
        Page.launch(tracking = true)
        assertEquals(ForegroundLocationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
