/*
 * Checks EIQRPopupActivity itself: the menu, tabs and owner texts built from popupJson, loading
 * the owner image, closing, the Dexter camera permission flow and returning a code that was read.
 * Each popup here starts from a fresh MainActivity with an empty scan link.
 */
package nl.brileto.designtest

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture
import com.google.android.gms.samples.vision.barcodereader.BarcodeGraphic
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.material.tabs.TabLayout
import com.karumi.dexter.Dexter
import com.karumi.dexter.DexterActivity
import java.io.File
import nl.brileto.designtest.activities.EIQRPopupActivity
import nl.brileto.designtest.elements.MenuBar
import nl.brileto.designtest.link.InternQrPopup
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QrPopupTest {
    private val application = RuntimeEnvironment.getApplication()

    private fun startPopup(cameraGranted: Boolean, qrImage: String = "") = startPopup(
        Robolectric.buildActivity(MainActivity::class.java).setup().get(), popupJson("", qrImage), cameraGranted).first

    /**
     * Null while the popup has no camera fragment, which the permission test expects until access
     * is granted.
     */
    private fun camera(popup: EIQRPopupActivity) = popup.supportFragmentManager.findFragmentById(R.id.barcode) as BarcodeCapture?

    @Test
    fun showsMenuTabsAndCodeAndClosesUnblocked() {
        // A real 2x2 PNG in a temp file, given as a file: URI, lets the owner image load from disk
        // without a server.
        val image = File.createTempFile("code", ".png").apply { deleteOnExit() }
        image.outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val controller = startPopup(false, image.toURI().toString())
        val popup = controller.get()
        val menu = popup.findViewById<MenuBar>(R.id.menu)
        // MenuBar.update adds the left buttons before the title, so child 0 is the single left
        // button and child 1 is the title.
        assertEquals("QR code", (menu.getChildAt(1) as TextView).text)
        val tabs = popup.findViewById<TabLayout>(R.id.tab)
        assertEquals(listOf("Scan", "My code"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals("Ann", popup.findViewById<TextView>(R.id.owner_name).text)
        assertEquals("Show this code", popup.findViewById<TextView>(R.id.owner_explanation).text)
        // Awaited, since the image is decoded off the main thread and set later.
        await { popup.findViewById<ImageView>(R.id.qr_image).drawable }

        (menu.getChildAt(0) as TextView).performClick()
        assertTrue(popup.isFinishing)
        // Set just before destroy, so the next check shows that destroying the popup clears it.
        InternQrPopup.blocked = true
        controller.destroy()
        assertFalse(InternQrPopup.blocked)
    }

    /**
     * Robolectric records started activities without running them, so the DexterActivity that the
     * click opens is built by hand from its intent and given result for the permission it asked
     * for.
     */
    private fun answerDexter(button: View, result: Int) {
        button.performClick()
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(DexterActivity::class.java.name, intent.component!!.className)
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, intent).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun cameraShowsOnceDexterGetsPermission() {
        // Dexter keeps the first Application it is given (a device has one a process); each test has its own.
        Dexter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Dexter.initialize(application)
        val popup = startPopup(false).get()
        val button = popup.findViewById<View>(R.id.request_access_button)
        assertEquals("Allow the camera", popup.findViewById<TextView>(R.id.request_access_text).text)
        assertEquals(View.VISIBLE, button.visibility)

        // Denied: a toast explains the permission, and still no camera fragment exists.
        answerDexter(button, PackageManager.PERMISSION_DENIED)
        assertEquals(application.getString(R.string.app_camera_permission), ShadowToast.getTextOfLatestToast())
        assertNull(camera(popup))

        // Granted: the button hides and a BarcodeCapture appears, reporting to the popup's
        // CameraPage.
        answerDexter(button, PackageManager.PERMISSION_GRANTED)
        assertEquals(View.GONE, button.visibility)
        assertTrue(camera(popup)!!.retriever is EIQRPopupActivity.CameraPage)
    }

    @Test
    fun codeReadByCameraIsReturned() {
        // Permission is granted before start, so the camera fragment exists at once.
        val popup = startPopup(true).get()
        val retriever = camera(popup)!!.retriever!!
        val barcode = Barcode().apply { displayValue = "CODE-1" }
        // With a null list of graphics the read is not taken; with one BarcodeGraphic the code is
        // returned.
        retriever.onRetrievedMultiple(barcode, null)
        assertFalse(popup.isFinishing)

        retriever.onRetrievedMultiple(barcode, mutableListOf(BarcodeGraphic(barcode)))
        assertEquals(Activity.RESULT_OK, shadowOf(popup).resultCode)
        // The code comes back with RESULT_OK under the extra return_data, which MainActivity's
        // onActivityResult then receives.
        assertEquals("CODE-1", shadowOf(popup).resultIntent.getStringExtra("return_data"))
        assertTrue(popup.isFinishing)
    }
}
