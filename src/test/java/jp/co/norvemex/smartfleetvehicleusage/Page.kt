package jp.co.norvemex.smartfleetvehicleusage

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import org.eclipse.paho.android.service.MqttService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWebView

/** MainActivity launched from its launcher intent, with the page's side of the WebView. */
class Page(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity = controller.get()
    val web: ShadowWebView = shadowOf(activity.findViewById<WebViewEx>(R.id.webView))
    val jso get() = web.getJavascriptInterface("jso") as MainActivity.JsObject

    /** Waits until MainActivity has set up the WebView (the host list fails here unless a test serves it). */
    fun loaded() = apply { waitFor { web.lastLoadedUrl != null } }

    /** Runs the main looper's tasks one by one, collecting each script that the app evaluates in the page. */
    fun evaluated(): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        val scripts = mutableListOf<String>()
        var last = web.lastEvaluatedJavascript
        while (!looper.isIdle) {
            looper.runOneTask()
            val script = web.lastEvaluatedJavascript
            if (script !== last) scripts.add(script)
            last = script
        }
        return scripts
    }

    /** The WebView engine's part: the page has finished loading. */
    fun finishLoading() = web.webViewClient.onPageFinished(activity.findViewById(R.id.webView), web.lastLoadedUrl)

    /** Runs the main looper until [done] holds, while network threads work. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    companion object {
        val app: Application get() = RuntimeEnvironment.getApplication()

        /** The system's part: creates and starts the service that the app asked for last. */
        fun <T : Service> startedService(type: Class<T>): ServiceController<T> {
            val intent = shadowOf(app).nextStartedService
            check(intent.component?.className == type.name) { "started: $intent" }
            return Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }

        /** The host's part for paho's MqttService: creates it and hands its binder to MqttAndroidClient's bind. */
        fun paho(): ServiceController<MqttService> {
            val service = Robolectric.buildService(MqttService::class.java).create()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, MqttService::class.java), service.get().onBind(Intent()))
            return service
        }

        /**
         * Launches with the tracking flag as given. Objects keep their state between tests in one JVM, while each
         * test has new folders: FileProvider's cache of them is cleared.
         */
        fun launch(tracking: Boolean = false): Page {
            DeviceInfo.isRequestingLocationUpdates = tracking
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("jp.co.norvemex.smartfleetvehicleusage", MainActivity::class.java.name)
            return Page(Robolectric.buildActivity(MainActivity::class.java, intent).setup())
        }
    }
}
