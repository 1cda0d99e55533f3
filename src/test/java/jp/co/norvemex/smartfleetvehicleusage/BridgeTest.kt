/*
 * These Robolectric tests drive MainActivity through Page and call its JavaScript bridge object
 * (jso) directly, comparing the JSON strings it returns with the device state the shadows set up.
 * Other tests trigger system events such as network callbacks, location-mode broadcasts and
 * permission results. They then use Page.evaluated to collect, in order, the scripts the app runs
 * in the WebView. LocationService, DeviceInfo and Preferences keep their state between tests in
 * one JVM, so each test sets the values it relies on before it launches. The WebViewClient's link
 * handling and the input connection's Go action are driven the same way.
 */
package jp.co.norvemex.smartfleetvehicleusage

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceRequest
import androidx.preference.PreferenceManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app = Page.app
    private val locations = app.getSystemService(LocationManager::class.java)
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)

    /**
     * Gives the active network exactly one transport by replacing its capabilities. No callback is
     * told of the change, so callers invoke onAvailable or onLost themselves.
     */
    private fun on(transport: Int) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    @Test
    fun currentLocationIsTheLastOneOrEmpty() {
        // With the last location cleared, the first launch has no fix and getCurrentLocation
        // returns an empty object.
        LocationService.setLocation(null)
        assertEquals("{}", Page.launch().loaded().jso.getCurrentLocation())
        // The permission is granted and the fix is simulated before a second launch, so that
        // launch reads this fix as its last location.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 35.5; longitude = 139.25; accuracy = 8f; time = 1234
        })
        val page = Page.launch().loaded()
        val json = JSONObject(page.jso.getCurrentLocation())
        // Each field is read as a double: hacc comes from accuracy 8f as 8.0, and lupdt is the
        // fix's time of 1234 ms.
        assertEquals(listOf(35.5, 139.25, 8.0, 1234.0), listOf("lat", "lng", "hacc", "lupdt").map { json.getDouble(it) })
    }

    @Test
    fun deviceInfoReportsDeviceAppAndNetwork() {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            // The test expects the operator code 44010 to come back split into its first three
            // digits as mcc (440) and the rest as mnc (10).
            setSimOperator("44010"); setSimOperatorName("Carrier")
        }
        LocationService.setLocation(null)
        val page = Page.launch().loaded()
        // Wi-Fi is set only after launch, and the registered callbacks are fired by hand so the
        // app's own callback records the network type.
        on(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        val json = JSONObject(page.jso.getDeviceInfo())
        // lastLocation is an empty object because the location was cleared. The version strings
        // and the bundle version 27 are the values this test expects from the build.
        assertEquals(listOf("440", "10", "Carrier", "WIFI", "2.0.11", "{}"),
            listOf("mcc", "mnc", "carrier", "networkType", "appVersion", "lastLocation").map { json.getString(it) })
        assertEquals(27, json.getInt("appBundleVersion"))
        // notificationId is checked against whatever DeviceInfo holds at that moment, not against
        // a literal.
        assertEquals(DeviceInfo.notificationId, json.getString("notificationId"))
    }

    @Test
    fun permissionStateAndSettingsFollowTheDevice() {
        val page = Page.launch().loaded()
        shadowOf(locations).setLocationEnabled(false)
        // The JSON is compared as a string, so key order and spelling must match exactly. No
        // permission has been granted yet, so both flags are false.
        assertEquals("""{"hasAccessLocation":false,"hasWriteStorage":false}""", page.jso.getPermissionState())
        assertEquals("""{"isAirplaneModeEnabled":false,"isBluetoothEnabled":false,"isGpsEnabled":false,"isWifiEnabled":false}""",
            page.jso.getSettings())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Airplane mode, Bluetooth and Wi-Fi come from these global settings. GPS follows
        // LocationManager's enabled flag instead, which is set just below.
        listOf(Settings.Global.AIRPLANE_MODE_ON, Settings.Global.BLUETOOTH_ON, Settings.Global.WIFI_ON)
            .forEach { Settings.Global.putInt(app.contentResolver, it, 1) }
        shadowOf(locations).setLocationEnabled(true)
        assertTrue(JSONObject(page.jso.getPermissionState()).getBoolean("hasAccessLocation"))
        assertEquals("""{"isAirplaneModeEnabled":true,"isBluetoothEnabled":true,"isGpsEnabled":true,"isWifiEnabled":true}""",
            page.jso.getSettings())
    }

    @Test
    fun networkChangesReachThePageOnlyWhileTracking() {
        // The tracking flag is set before launch. The first evaluated call drains scripts queued
        // during launch, so the later lists hold only network events.
        val page = Page.launch(tracking = true).loaded()
        page.evaluated()
        // single() fails unless the app has registered exactly one network callback.
        val callback = shadowOf(connectivity).networkCallbacks.single()
        // Each element is one step: Wi-Fi then cellular are made available, and -1 stands for
        // losing the network. Each step yields the event codes sent to the page.
        val events = listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR, -1).flatMap {
            if (it < 0) callback.onLost(connectivity.activeNetwork!!) else {
                on(it)
                // Drains anything queued by the capability change, so only the callback's own
                // script is counted.
                page.evaluated()
                callback.onAvailable(connectivity.activeNetwork!!)
            }
            // Strips the receiveNativeEvent wrapper and reads evt from the JSON argument.
            page.evaluated().map { JSONObject(it.removeSurrounding("receiveNativeEvent(", ")")).getInt("evt") }
        }
        // RulesTest's table names 804 as WIFI, 803 as 4G and 902 as NONE. So each transport
        // reaches the page as its code, and the loss arrives as 902.
        assertEquals(listOf(804, 803, 902), events)
        assertEquals(902, DeviceInfo.networkType)

        // With tracking off, onAvailable still updates DeviceInfo.networkType (cellular is still
        // active, giving 803), but no script reaches the page.
        DeviceInfo.isRequestingLocationUpdates = false
        callback.onAvailable(connectivity.activeNetwork!!)
        assertEquals(emptyList<String>(), page.evaluated())
        assertEquals(803, DeviceInfo.networkType)
        // Destroying the activity must unregister its network callback.
        page.controller.pause().stop().destroy()
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun locationModeChangesTellThePage() {
        val page = Page.launch(tracking = true).loaded()
        page.evaluated()
        // While tracking, turning location off yields two scripts: a native event with code 901,
        // then disabledGps().
        shadowOf(locations).setLocationEnabled(false)
        app.sendBroadcast(Intent(LocationManager.MODE_CHANGED_ACTION))
        val sent = page.evaluated()
        assertEquals(901, JSONObject(sent[0].removeSurrounding("receiveNativeEvent(", ")")).getInt("evt"))
        assertEquals("disabledGps()", sent[1])
        shadowOf(locations).setLocationEnabled(true)
        app.sendBroadcast(Intent(LocationManager.MODE_CHANGED_ACTION))
        // Turning location back on yields only enabledGps(), with no native event.
        assertEquals(listOf("enabledGps()"), page.evaluated())
    }

    @Test
    fun updateRequestEveryThirtyDaysWaitsForThePage() {
        // 31 days in milliseconds is 2,678,400,000, which exceeds Int's maximum. The 1000L makes
        // the whole product Long.
        val month = 1000L * 60 * 60 * 24 * 31
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putLong("last-sent-time-long", System.currentTimeMillis() - month).commit()
        val page = Page.launch().loaded()
        // The update request waits for onPageFinished, so loading alone sends nothing.
        assertFalse(page.evaluated().contains("receiveUpdateRequest()"))
        page.finishLoading()
        assertEquals(listOf("receiveUpdateRequest()"), page.evaluated())
        // Sending the request resets the stored time to now, within a minute.
        assertTrue(System.currentTimeMillis() - Preferences.getLastUpdatedDate(0) < 60000)
        // After resume, finishing the page again sends nothing, because the stored time is now
        // recent.
        page.controller.pause().resume()
        page.finishLoading()
        assertEquals(emptyList<String>(), page.evaluated())
    }

    @Test
    fun unsentEventIsSentWhenThePageFinishes() {
        val page = Page.launch().loaded()
        // The event is set after load. onPageFinished sends it wrapped in receiveNativeEvent and
        // then clears it to an empty string.
        Preferences.unsentEvent = """{"evt":905}"""
        page.finishLoading()
        assertEquals(listOf("""receiveNativeEvent({"evt":905})"""), page.evaluated())
        assertEquals("", Preferences.unsentEvent)
    }

    @Test
    fun linksOpenOutsideAndThePageStays() {
        val page = Page.launch().loaded()
        val client = page.web.webViewClient
        // A minimal main-frame GET request with a user gesture, carrying only the URL under test.
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Each link scheme maps to the intent action the app is expected to start for it.
        val expected = mapOf("mailto:a@b.example" to Intent.ACTION_SENDTO, "tel:0312345678" to Intent.ACTION_DIAL,
            "https://www.example/" to Intent.ACTION_VIEW)
        for ((url, action) in expected) {
            // The request overload must consume the link and start an intent with exactly this
            // action and URI, compared through toUri(0).
            assertTrue(client.shouldOverrideUrlLoading(null, request(url)))
            assertEquals(Intent(action, Uri.parse(url)).toUri(0), shadowOf(page.activity).nextStartedActivity.toUri(0))
            // With an activity registered to resolve the intent, the deprecated String overload is
            // checked to start the same action.
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action, Uri.parse(url)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other"; name = "Other" } })
            @Suppress("DEPRECATION")
            assertTrue(client.shouldOverrideUrlLoading(null, url))
            assertEquals(action, shadowOf(page.activity).nextStartedActivity.action)
        }
        // checkActivities(true) makes startActivity throw for an intent nothing resolves. A new
        // phone number has no resolver, yet the call still returns true and the WebView keeps the
        // app page it loaded.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(null, request("tel:0399999999")))
        assertEquals("https://app-stg.example/app/", page.web.lastLoadedUrl)
    }

    @Test
    fun goOnTheKeyboardHidesItAndThePageTogglesIt() {
        val page = Page.launch().loaded()
        val webView = page.activity.findViewById<WebViewEx>(R.id.webView)
        val keyboard = shadowOf(app.getSystemService(InputMethodManager::class.java))
        // jso.toggleSoftInput(true) shows the keyboard. The WebView's input connection then
        // handles Go, reports it handled, and hides the keyboard.
        page.jso.toggleSoftInput(true)
        assertTrue(keyboard.isSoftInputVisible)
        assertTrue(webView.onCreateInputConnection(EditorInfo())!!.performEditorAction(EditorInfo.IME_ACTION_GO))
        assertFalse(keyboard.isSoftInputVisible)
    }

    @Test
    fun locationPermissionAndSettingsAreAskedFor() {
        val page = Page.launch().loaded()
        // Launch asks for fine location first.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(page.activity).lastRequestedPermission.requestedPermissions[0])
        // A denial under request code 34 must show a dialog that cannot be cancelled.
        page.activity.onRequestPermissionsResult(34, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_DENIED))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        // Started activities are cleared so the next one is the one the dialog's positive button
        // opens, the app-details settings screen for this package.
        shadowOf(page.activity).clearNextStartedActivities()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        page.evaluated()
        val settings = shadowOf(page.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        // With the permission granted but location off, resume leads to an IntentSender request
        // with request code 1.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(locations).setLocationEnabled(false)
        page.controller.pause().resume()
        page.evaluated()
        val resolution = shadowOf(page.activity).lastIntentSenderRequest
        assertEquals(1, resolution.requestCode)
        // Cancelling result 1 must make the app ask again with a new request, so the last request
        // is a different object.
        shadowOf(page.activity).callOnActivityResult(1, Activity.RESULT_CANCELED, null)
        page.evaluated()
        assertNotSame(resolution, shadowOf(page.activity).lastIntentSenderRequest)
    }
}
