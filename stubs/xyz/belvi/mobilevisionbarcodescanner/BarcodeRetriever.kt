// Stand-in for the barcode scanner library's callback (the library is not served): what a camera calls
// with the barcodes it reads.
package xyz.belvi.mobilevisionbarcodescanner

import android.util.SparseArray
import com.google.android.gms.samples.vision.barcodereader.BarcodeGraphic
import com.google.android.gms.vision.barcode.Barcode

/**
 * Callbacks for single, multiple or bitmap barcode results, failure and denied permission.
 */
interface BarcodeRetriever {
    fun onRetrieved(barcode: Barcode?)
    fun onRetrievedMultiple(closetToClick: Barcode?, barcodeGraphics: MutableList<BarcodeGraphic>?)
    fun onBitmapScanned(sparseArray: SparseArray<Barcode>?)
    fun onRetrievedFailed(reason: String?)
    fun onPermissionRequestDenied()
}
