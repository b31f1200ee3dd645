/*
 * Fetches an image from a URL on a new thread and sets it through post on the UI thread. A failing
 * fetch is only logged, and data that BitmapFactory cannot decode gives a null bitmap, which
 * empties the view.
 */
package nl.brileto.designtest.elements

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.widget.ImageView
import java.net.URL
import nl.brileto.designtest.utilities.AlmaLog

class ImageHolder(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    fun setImage(url: String) {
        Thread {
            try {
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                post { setImageBitmap(bitmap) }
            } catch (e: Exception) {
                AlmaLog.e(e)
            }
        }.start()
    }
}
