/*
 * These tests check what MainActivity does at start. With no host-list server reachable, it loads
 * the staging app page and exposes the jso bridge. With HostListServer serving two hosts, it shows
 * a dialog that cannot be cancelled and loads nothing until a host is clicked. It then loads that
 * host's app page.
 */
package jp.co.norvemex.smartfleetvehicleusage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchLoadsStagingAppWhenHostListFails() {
        val page = Page.launch()
        // waitFor keeps idling the main looper while the host-list request runs on another thread.
        page.waitFor { page.web.lastLoadedUrl != null }
        assertEquals("https://app-stg.example/app/", page.web.lastLoadedUrl)
        assertNotNull(page.web.getJavascriptInterface("jso"))
    }

    @Test
    fun hostListDialogLoadsTheChosenHost() {
        HostListServer(listOf("one.example", "two.example")).use {
            val page = Page.launch()
            page.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
            val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals(listOf("one.example", "two.example"), dialog.items.toList())
            assertFalse(dialog.isCancelable)
            assertNull(page.web.lastLoadedUrl)
            dialog.clickOnItem(1)
            assertEquals("https://two.example/app/", page.web.lastLoadedUrl)
        }
    }
}
