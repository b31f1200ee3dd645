// Stand-in for the barcode scanner library, which no registry serves and which drives a camera (a device).
// BarcodeCapture shows a plain placeholder where the camera preview would be and keeps the retriever that
// the camera would hand each Barcode it reads.
package com.google.android.gms.samples.vision.barcodereader

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.vision.barcode.Barcode
import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever

class BarcodeCapture : Fragment() {
    var retriever: BarcodeRetriever? = null
        private set

    fun setRetrieval(retriever: BarcodeRetriever) { this.retriever = retriever }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context).apply { setBackgroundColor(Color.DKGRAY) }
}

class BarcodeGraphic(val barcode: Barcode?)
