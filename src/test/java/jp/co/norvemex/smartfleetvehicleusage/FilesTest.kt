/*
 * These tests cover the two file paths between the page and the app. For a blob download, the
 * listener loads a javascript: URL naming the blob, and the page answers through
 * jso.getBase64FromBlobData with a data URL. The app decodes it, writes a PDF under
 * filesDir/document and opens it through FileProvider; non-PDF data opens nothing. For the file
 * chooser, engine() first installs reflection proxies for WebView's factory so the WebView
 * engine's result parsing has something to call under Robolectric. Each chooser result is then fed
 * back, and the list given to the page's ValueCallback is recorded.
 */
package jp.co.norvemex.smartfleetvehicleusage

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.io.File
import java.lang.reflect.Proxy
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val app = Page.app

    @Test
    fun blobPdfIsStoredAndOpened() {
        val page = Page.launch().loaded()
        // Only the blob URL and the MIME type application/pdf are filled in; the other arguments
        // are empty and the length is 0.
        page.web.downloadListener.onDownloadStart("blob:https://app-stg.example/pdf-1", "", "", "application/pdf", 0)
        val script = page.web.lastLoadedUrl
        // The loaded script must be a javascript: URL that quotes the blob URL in single quotes,
        // for the page to read it back.
        assertTrue(script.startsWith("javascript:") && "'blob:https://app-stg.example/pdf-1'" in script)
        shadowOf(page.activity).clearNextStartedActivities()
        val pdf = "%PDF-1.4 instructions".toByteArray()
        // The reply is a data URL: the MIME type, ";base64," and the encoded bytes.
        page.jso.getBase64FromBlobData("data:application/pdf;base64," + Base64.getEncoder().encodeToString(pdf))
        // The stored file must hold exactly the decoded bytes, at a fixed name under
        // filesDir/document.
        assertArrayEquals(pdf, File(app.filesDir, "document/InstructionFromSFVU.pdf").readBytes())
        val view = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The viewer gets a content URI from the app's FileProvider authority that maps to the
        // same document path.
        assertEquals("content://jp.co.norvemex.smartfleetvehicleusage.fileprovider/document/InstructionFromSFVU.pdf",
            view.dataString)
        // Data of another MIME type is not opened, so no activity is started.
        page.jso.getBase64FromBlobData("data:text/plain;base64,aGk=")
        assertNull(shadowOf(page.activity).nextStartedActivity)
    }

    /** The WebView engine's part (Robolectric has none): parsing a chooser's result into the URI picked. */
    private fun engine() {
        val loader = javaClass.classLoader
        // Statics proxy: parseFileChooserResult returns the intent's data as a one-element array
        // only for RESULT_OK with data present, and null in every other case. Every other method
        // also returns null.
        val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, method, args ->
            if (method.name != "parseFileChooserResult" || args[0] != Activity.RESULT_OK) null
            else (args[1] as Intent?)?.data?.let { arrayOf(it) }
        }
        // Provider proxy: only getStatics answers, handing out the statics proxy above.
        val provider = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, _ ->
            if (method.name == "getStatics") statics else null
        }
        // Sets WebViewFactory's private static provider field, so the framework's file-chooser
        // parsing reaches the proxies.
        WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }.set(null, provider)
    }

    @Test
    fun fileChooserAnswersThePageWithTheChosenFiles() {
        // Must run before launch, so the engine is in place before the page's file chooser is
        // used.
        engine()
        val page = Page.launch().loaded()
        // Registers a camera app so that a capture intent can be resolved and offered in the
        // chooser.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        val answers = mutableListOf<List<Uri>?>()
        // Opens the chooser, takes the intent the activity started for a result, and feeds the
        // given result back. Returns the chooser so its extras can be inspected.
        fun choose(resultCode: Int, data: Intent?): Intent {
            assertTrue(page.web.webChromeClient.onShowFileChooser(null, ValueCallback { answers.add(it?.toList()) }, null))
            val chooser = shadowOf(page.activity).nextStartedActivityForResult.intent
            shadowOf(page.activity).receiveResult(chooser, resultCode, data)
            return chooser
        }
        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")
        val chooser = choose(Activity.RESULT_OK, Intent().setData(one))
        // The proxy returns null here because the intent has no data. The two URIs in the answer
        // must therefore come from the app reading clipData itself.
        choose(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } })
        // An OK result with no data stands for a photo taken, answered as a file: URI ending in
        // .jpg.
        choose(Activity.RESULT_OK, null)
        // A cancelled chooser answers the page with null.
        choose(Activity.RESULT_CANCELED, null)

        // The gallery intent is the chooser's main intent: GET_CONTENT allowing several picks.
        val gallery = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        @Suppress("DEPRECATION")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertTrue(output.toString().startsWith("content://jp.co.norvemex.smartfleetvehicleusage.fileprovider/"))
        assertEquals(listOf(one), answers[0])
        assertEquals(listOf(one, two), answers[1])
        assertTrue(answers[2]!!.single().toString().let { it.startsWith("file:") && it.endsWith(".jpg") })
        assertNull(answers[3])
    }
}
