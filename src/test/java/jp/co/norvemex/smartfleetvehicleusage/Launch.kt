package jp.co.norvemex.smartfleetvehicleusage

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The README's start, not a test: App and MainActivity under Robolectric as Android starts them, with the
 * host-list server serving -Dhosts (comma-separated); prints the dialog the app shows and the URL it loads.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        HostListServer(System.getProperty("hosts", "app-stg.example").split(",")).use {
            val page = Page.launch()
            page.waitFor { page.web.lastLoadedUrl != null || ShadowAlertDialog.getLatestAlertDialog() != null }
            ShadowAlertDialog.getLatestAlertDialog()?.let { dialog ->
                println("dialog: ${shadowOf(dialog).title}: ${shadowOf(dialog).items.joinToString()}")
                shadowOf(dialog).clickOnItem(0)
                println("chosen: ${shadowOf(dialog).items[0]}")
            }
            println("WebView loads: ${page.web.lastLoadedUrl}")
        }
    }
}
