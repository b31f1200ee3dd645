/*
 * Shows a two-tab popup activity. One tab scans a QR code with the camera, and the other shows the
 * owner's QR image and name. Both tabs are filled from an InternQrPopup built from the "intern_qr"
 * JSON extra. startQRScanner launches the activity for a result. When a barcode is read,
 * CameraPage puts its displayValue in "return_data", sets RESULT_OK and finishes.
 * handleOnActivityResult, called with a MainActivity, then adds that value as parameter "q" to
 * InternQrPopup.lastLink and asks the active page fragment to navigate there. onDestroy clears
 * InternQrPopup.blocked.
 */
package nl.brileto.designtest.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture
import com.google.android.gms.samples.vision.barcodereader.BarcodeGraphic
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout

import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import nl.brileto.designtest.MainActivity
import nl.brileto.designtest.R
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.SessionManager
import nl.brileto.designtest.elements.ImageHolder
import nl.brileto.designtest.elements.MenuBar
import nl.brileto.designtest.link.InternQrPopup
import nl.brileto.designtest.structure.AuthenticationResult
import nl.brileto.designtest.support.FormData
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import nl.brileto.designtest.utilities.Translations

import org.json.JSONObject

import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever

class EIQRPopupActivity : AppCompatActivity() {

    abstract class Result
    class Success(val result: String) : Result()
    class Fail(val exception: Exception) : Result()


    /**
     * Feeds the Page list to a ViewPager. Each Page both inflates its view and adds it to the
     * container, so instantiateItem returns that View as the key object, and isViewFromObject
     * matches a view against it by equality.
     */
    inner class ViewPagerAdapter(private val mContext: Context, private val mListData: List<Page>) : PagerAdapter() {

        /**
         * The cast relies on instantiateItem having returned the View itself as the key object.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) { container.removeView(`object` as View) }

        /**
         * An out-of-range position gets a placeholder title instead of throwing.
         */
        override fun getPageTitle(position: Int): CharSequence { return mListData.getOrNull(position)?.title() ?: "???" }

        override fun getCount() : Int { return mListData.size }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(mContext)
            // For an out-of-range position a bare View is returned, and it is never added to the
            // container.
            return mListData.getOrNull(position)?.getView(inflater, container) ?: View(mContext)
        }

        override fun isViewFromObject(view: View, `object`: Any) : Boolean { return view == `object` }

    }

    @SuppressLint("MissingPermission")
    abstract class Page {
        abstract fun title(): String
        abstract fun getView(inflater: LayoutInflater, container: ViewGroup): View
    }

    class ShowCodePage(val popup: InternQrPopup): Page() {
        override fun title(): String { return popup.showCodeTabTitle }
        override fun getView(inflater: LayoutInflater, container: ViewGroup): View {
            // Inflated with attachToRoot false so that the explicit addView below attaches it
            // exactly once.
            val view = inflater.inflate(R.layout.ei_intern_qr_popup_showcode, container, false)

            view.findViewById<ImageHolder>(R.id.owner_image).setImage(popup.ownerQrImage)
            view.findViewById<TextView>(R.id.owner_name).text = popup.ownerName
            view.findViewById<TextView>(R.id.owner_explanation).text = popup.ownerExplanation
            view.findViewById<ImageHolder>(R.id.qr_image).setImage(popup.ownerQrImage)

            container.addView(view)
            return view
        }
    }

    @SuppressLint("MissingPermission")
    class CameraPage(val popup: InternQrPopup, val activity: EIQRPopupActivity): Page(), BarcodeRetriever {
        override fun title(): String { return popup.scanTabTitle }

        override fun getView(inflater: LayoutInflater, container: ViewGroup): View {
            val view = inflater.inflate(R.layout.ei_intern_qr_popup_camera, container, false)


            view.findViewById<TextView>(R.id.request_access_text).text = popup.requestAccessText
            view.findViewById<MaterialButton>(R.id.request_access_button).text = popup.requestAccessButtonText

            // Both request controls start hidden and are only made visible in the not-granted
            // branch, so they never appear while permission is held.
            view.findViewById<TextView>(R.id.request_access_text).visibility = View.GONE
            view.findViewById<MaterialButton>(R.id.request_access_button).visibility = View.GONE


            // Hides the request controls and inflates the layout holding the BarcodeCapture
            // fragment into camera_fragment_holder. It then finds that fragment by R.id.barcode in
            // the activity's fragment manager and registers this page for results. The cast
            // requires the fragment to exist once the layout is inflated.
            val runCamera = {
                view.findViewById<TextView>(R.id.request_access_text).visibility = View.GONE
                view.findViewById<MaterialButton>(R.id.request_access_button).visibility = View.GONE

                val cameraView = inflater.inflate(R.layout.ei_intern_qr_popup_camera_fragment, container, false)
                view.findViewById<FrameLayout>(R.id.camera_fragment_holder).addView(cameraView)
                val barcode = activity.supportFragmentManager.findFragmentById(R.id.barcode) as BarcodeCapture
                barcode.setRetrieval(this)
            }

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
            ) {
                // you need to ask for permission
                view.findViewById<TextView>(R.id.request_access_text).visibility = View.VISIBLE
                view.findViewById<MaterialButton>(R.id.request_access_button).visibility = View.VISIBLE

                view.findViewById<MaterialButton>(R.id.request_access_button).setOnClickListener {

                    // While Dexter already has a request in progress, no second one is started; a
                    // tap then only starts the camera if the permission has been granted in the
                    // meantime.
                    if (Dexter.isRequestOngoing()) {
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) runCamera()
                    } else {
                        Dexter.checkPermission(object : PermissionListener {
                            override fun onPermissionGranted(response: PermissionGrantedResponse) {
                                runCamera()
                            }

                            // A plain denial only logs and leaves the button visible, so the user
                            // can tap again. Only a permanent denial also shows a long toast.
                            override fun onPermissionDenied(response: PermissionDeniedResponse) {
                                AlmaLog.d("No permission camera")
                                if (response.isPermanentlyDenied) {
                                    AlmaLog.e(Exception("QR code scanner is denied"))
                                    Toast.makeText(
                                        activity,
                                        R.string.app_camera_permission,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }

                            override fun onPermissionRationaleShouldBeShown(
                                permission: PermissionRequest?,
                                token: PermissionToken?
                            ) {
                                AlmaLog.d("Camera: show rationale permission popup")
                                // Continuing the token lets the system permission dialog appear
                                // without a custom rationale first.
                                token?.continuePermissionRequest()
                            }
                        }, Manifest.permission.CAMERA)
                    }
                }
            } else {
                runCamera()
            }

            container.addView(view)
            return view
        }

        override fun onPermissionRequestDenied() {
            AlmaLog.e(Exception("No permissions"))
        }

        /**
         * The result is set and finish is called inside runOnUiThread. A null barcode puts a null
         * "return_data" extra, which handleOnActivityResult treats like no scan even with
         * RESULT_OK.
         */
        override fun onRetrieved(barcode: Barcode?) {
            AlmaLog.d("Barcode read:  " + barcode?.displayValue)
            activity.runOnUiThread{
                val result = Intent()
                result.putExtra("return_data", barcode?.displayValue)
                activity.setResult(Activity.RESULT_OK, result)
                activity.finish()
            }
        }

        override fun onRetrievedMultiple(closetToClick: Barcode?, barcodeGraphics: MutableList<BarcodeGraphic>?) {
            activity.runOnUiThread {
                // A null list returns from the posted block without setting any result. Otherwise
                // each graphic's displayValue is put into "return_data", followed by setResult and
                // finish.
                for (graphic: BarcodeGraphic in barcodeGraphics ?: return@runOnUiThread) {
                    val barcode = graphic.barcode
                    val result = Intent()
                    result.putExtra("return_data", barcode?.displayValue)
                    activity.setResult(Activity.RESULT_OK, result)
                    activity.finish()
                }
            }
        }

        override fun onBitmapScanned(sparseArray: SparseArray<Barcode>?) { }
        override fun onRetrievedFailed(reason: String?) { }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ei_intern_qr_popup)

        // Parses the "intern_qr" extra once; its title labels the menu bar and the same object
        // backs both tabs.
        val page = getInternQrPopup()

        // The only menu button finishes without calling setResult, so the caller receives
        // RESULT_CANCELED.
        val menuStructure = MenuBar.MenuStructure(AppColor.black(), AppColor.white(), AppColor.white(), page.title,
            listOf(MenuBar.MenuButton("md_close", { finish() })), listOf())
        findViewById<MenuBar>(R.id.menu).update(menuStructure)

        // Order sets the tabs: the camera page at index 0 is shown first, and the show-code page
        // is second.
        val pages = ArrayList<Page>()
        pages.add(CameraPage(page, this))
        pages.add(ShowCodePage(page))

        val pager = findViewById<ViewPager>(R.id.viewPager)

        pager.adapter = ViewPagerAdapter(this, pages)

        val tabLayout = findViewById<TabLayout>(R.id.tab)
        // setupWithViewPager reads the tab labels from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(findViewById(R.id.viewPager))
    }


    private fun getInternQrPopup(): InternQrPopup {
        // Requires the "intern_qr" string extra that startQRScanner writes from a JSONObject.
        return InternQrPopup(JSONObject(intent?.extras?.getString("intern_qr")))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets the shared InternQrPopup.blocked flag on every destroy, whether the popup closed
        // by button, by a scan or by the system.
        InternQrPopup.blocked = false
    }

    companion object {
        /**
         * Request code that handleOnActivityResult recognises; it can be read from outside but
         * only set inside this class.
         */
        var QR_SCAN_CODE = 3550
            private set

        /**
         * Holds the function most recently passed to startQRScanner; its default does nothing.
         */
        var callback: (result: String) -> Unit = { result: String -> }


        /**
         * Stores call in callback and serialises the popup JSON into the "intern_qr" extra.
         * "is_startup" is added only when code equals QR_SCAN_CODE: for example 3550 adds it while
         * 42 does not.
         */
        fun startQRScanner(activity: Activity, code: Int, call: (result: String) -> Unit = { result: String -> },
                                   internQrPopup: JSONObject) {

            callback = call

            val intent = Intent(activity, EIQRPopupActivity::class.java)
            if (code == QR_SCAN_CODE) {
                intent.putExtra("is_startup", true)
            }
            intent.putExtra("intern_qr", internQrPopup.toString())
            activity.startActivityForResult(intent, code)
        }

        /**
         * Returns true for QR_SCAN_CODE whatever the outcome, marking the result as consumed, and
         * false for any other request code. Only RESULT_OK with a non-null "return_data" leads to
         * navigation.
         */
        fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: MainActivity): Boolean {
            AlmaLog.d("QRURL $requestCode $resultCode $data")


            if (requestCode == QR_SCAN_CODE) {

                val barcode = data?.getStringExtra("return_data")
                if (resultCode == Activity.RESULT_OK && barcode != null) {
                    val dataview = activity.bigFragmentManager.currentActive
                    val link = InternQrPopup.lastLink
                    AlmaLog.d("Barcode "+ barcode+" "+ dataview+" "+link)

                    // Both the active fragment and the last link must exist. If either is missing
                    // the problem is logged, and the result still counts as handled.
                    if (dataview == null) {
                        AlmaLog.e(Exception("Could not find pagefragment for the scanlink"))
                        return true
                    }

                    if (link == null) {
                        AlmaLog.e(Exception("Could not find last scan link"))
                        return true
                    }

                    // The scanned text becomes parameter "q" on the stored link, so scanning "ABC"
                    // sets q to ABC before the current fragment navigates to that link.
                    val formData = FormData()
                    formData.put("q", barcode )
                    link.setParameters(formData)

                    dataview.widgetRequestsNavigationToLinkWithoutWidget(link, true)
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelled by the user: nothing to do
                } else {
                    // Any other result code, including RESULT_OK without "return_data", logs the
                    // "error" extra, or a fixed message when that extra is absent.
                    val error = data?.getStringExtra("error") ?: "Unknown QR scanner error"
                    AlmaLog.e(Exception(error))
                }

                return true
            } else {
                return false
            }
        }

        private fun handleQrRequest(loginUrl: String, activity: Activity) {
            SessionManager.instance.forgetSession()
            RestClient.getReliableConnection().loginQr(loginUrl, object : RestClient.ResponseCallback {
                override fun success(response: JSONObject) {
                    if (response.has("update_base_url")) {
                        RestClient.setBaseUrl(response.getString("update_base_url"))
                        SessionManager.instance.updateOverrideBaseUrl(response.getString("update_base_url"))
                    }

                    val authenticationResult = AuthenticationResult(response, null)
                    MainActivity.startNewMainActivity(activity, authenticationResult)
                    activity.finish()
                }

                override fun fail(error: Exception) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(R.string.app_login_error_title)
                    builder.setMessage(Translations.errorTranslations(activity, error))
                    builder.setPositiveButton(R.string.app_back_text, null)
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                    builder.show()
                }
            })
        }
    }
}
