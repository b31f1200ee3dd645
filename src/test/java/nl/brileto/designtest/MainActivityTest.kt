/*
 * Checks the scan round trip and QR login against a local TestServer that answers /scan, /page and
 * /login. Each test gets a new MainActivity, page reads the TextView of its current PageFragment,
 * and the server stops after each test.
 */
package nl.brileto.designtest

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture
import com.google.android.gms.vision.barcode.Barcode
import java.util.concurrent.TimeUnit
import nl.brileto.designtest.activities.EIQRPopupActivity
import nl.brileto.designtest.link.Link
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = TestServer(mapOf("/scan" to """{"title": "Scanned page"}""",
        "/page" to """{"title": "Signed-in page"}""", "/login" to """{"token": "secret"}"""))
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val page get() = main.bigFragmentManager.currentActive!!.view as TextView

    @After
    fun stop() = server.stop()

    @Test
    fun scannedCodeOpensScanLinkOnCurrentPage() {
        assertEquals("", page.text)
        val (controller, intent) = startPopup(main, popupJson(server.url + "/scan"), true)
        val popup = controller.get()
        val camera = popup.supportFragmentManager.findFragmentById(R.id.barcode) as BarcodeCapture
        // Hands a Barcode straight to the retriever, as the camera would on reading CODE 1.
        camera.retriever!!.onRetrieved(Barcode().apply { displayValue = "CODE 1" })

        // Cancel, a result without a code and another request code make no request.
        val code = EIQRPopupActivity.QR_SCAN_CODE
        assertTrue(EIQRPopupActivity.handleOnActivityResult(code, Activity.RESULT_CANCELED, null, main))
        assertTrue(EIQRPopupActivity.handleOnActivityResult(code, Activity.RESULT_OK, Intent(), main))
        // Another request code returns false, because the result is not the scanner's.
        assertFalse(EIQRPopupActivity.handleOnActivityResult(code + 1, Activity.RESULT_OK, shadowOf(popup).resultIntent, main))
        // Delivers the popup's result to MainActivity, whose onActivityResult passes it on to
        // EIQRPopupActivity.
        shadowOf(main).receiveResult(intent, shadowOf(popup).resultCode, shadowOf(popup).resultIntent)
        // The code is sent as q, form-encoded so that its space becomes +; poll waits up to five
        // seconds for RestClient's thread.
        assertEquals("/scan?q=CODE+1", server.requests.poll(5, TimeUnit.SECONDS)!!.first)
        await { page.text.takeIf { it == "Scanned page" } }
    }

    // handleQrRequest is private and nothing calls it yet.
    private fun qrLogin(url: String) = EIQRPopupActivity.Companion::class.java
        .getDeclaredMethod("handleQrRequest", String::class.java, Activity::class.java)
        .apply { isAccessible = true }.invoke(EIQRPopupActivity.Companion, url, main)

    @Test
    fun qrLoginKeepsSessionForNextRequests() {
        // /missing is not among the server's paths, so it answers 404, inputStream throws and the
        // login fails.
        qrLogin(server.url + "/missing")
        val dialog = await { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals(main.getString(R.string.app_login_error_title), shadowOf(dialog).title)
        assertFalse(main.isFinishing)

        // /login answers with token secret; the login then opens a new MainActivity, and that
        // token must be sent with later requests.
        qrLogin(server.url + "/login")
        assertEquals(MainActivity::class.java.name, await { shadowOf(main).nextStartedActivity }.component!!.className)
        assertTrue(main.isFinishing)

        // With a base ending in /app/, Link ../page resolves to /page, the path the server
        // answers.
        RestClient.setBaseUrl(server.url + "/app/")
        main.bigFragmentManager.currentActive!!.widgetRequestsNavigationToLinkWithoutWidget(Link("../page"), true)
        await { page.text.takeIf { it == "Signed-in page" } }
        // The newest request must carry the token from /login as a Bearer header.
        assertEquals("/page" to "Bearer secret", server.requests.last())
    }
}
