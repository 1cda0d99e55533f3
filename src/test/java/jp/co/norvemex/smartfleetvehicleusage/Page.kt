package jp.co.norvemex.smartfleetvehicleusage

import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** MainActivity launched from its launcher intent, with the page's side of the WebView. */
class Page(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity = controller.get()
    val web: ShadowWebView = shadowOf(activity.findViewById<WebViewEx>(R.id.webView))

    /** Runs the main looper until [done] holds, while network threads work. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    companion object {
        fun launch(): Page {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("jp.co.norvemex.smartfleetvehicleusage", MainActivity::class.java.name)
            return Page(Robolectric.buildActivity(MainActivity::class.java, intent).setup())
        }
    }
}
