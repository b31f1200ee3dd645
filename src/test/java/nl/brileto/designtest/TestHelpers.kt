/*
 * Lets tests wait for work that background threads hand to the main looper, build the popup's
 * JSON, launch the popup the way the app does, and serve fixed JSON over local HTTP while
 * recording each request.
 */
package nl.brileto.designtest

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import nl.brileto.designtest.activities.EIQRPopupActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper until get() gives a value, for work that other threads hand to it. */
fun <T : Any> await(get: () -> T?): T {
    // 500 tries with 10 ms sleeps give roughly five seconds before the AssertionError.
    repeat(500) {
        // In Robolectric's paused looper mode, work posted to the main looper runs only when the
        // test idles it.
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("Timed out")
}

fun popupJson(scanLink: String, qrImage: String = "") = JSONObject()
    .put("title", "QR code").put("scan_tab_title", "Scan").put("show_code_tab_title", "My code")
    .put("owner_name", "Ann").put("owner_explanation", "Show this code").put("owner_qr_image", qrImage)
    .put("request_access_text", "Allow the camera").put("scan_link", scanLink)

/** Starts the popup from MainActivity, as the app does; gives it and the intent that started it. */
fun startPopup(main: MainActivity, json: JSONObject, cameraGranted: Boolean): Pair<ActivityController<EIQRPopupActivity>, Intent> {
    // Granted before start, so the popup finds camera access already given.
    if (cameraGranted) shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
    EIQRPopupActivity.startQRScanner(main, EIQRPopupActivity.QR_SCAN_CODE, internQrPopup = json)
    // peek reads the intent that startQRScanner passed to startActivityForResult without consuming
    // it.
    val intent = shadowOf(main).peekNextStartedActivityForResult().intent
    return Robolectric.buildActivity(EIQRPopupActivity::class.java, intent).setup() to intent
}

/** Answers the paths in answers with their JSON, others with 404; keeps each request's uri and Authorization. */
class TestServer(answers: Map<String, String>) {
    val requests = LinkedBlockingQueue<Pair<String, String?>>()
    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        // Every path reaches this handler. It keeps the full URI, query included, such as
        // /scan?q=CODE+1, while the answer is looked up by path alone.
        createContext("/") { exchange ->
            requests += exchange.requestURI.toString() to exchange.requestHeaders.getFirst("Authorization")
            val body = answers[exchange.requestURI.path]
            // Length 0 sends a chunked body of any size, which is empty for a 404.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, 0)
            exchange.responseBody.use { it.write((body ?: "").toByteArray()) }
        }
        start()
    }
    val url = "http://localhost:${server.address.port}"

    fun stop() = server.stop(0)
}
