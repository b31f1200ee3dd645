/*
 * Builds its view as a bare TextView and fills it from
 * widgetRequestsNavigationToLinkWithoutWidget, which requests the link's URL, form fields
 * included, through RestClient. The callback runs on the main thread, and errors are worded
 * through Translations.
 */
package nl.brileto.designtest.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.link.Link
import nl.brileto.designtest.utilities.Translations
import org.json.JSONObject

// A page: it starts empty and shows the title of the page that the server answers.
class PageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context)

    fun widgetRequestsNavigationToLinkWithoutWidget(link: Link, addToHistory: Boolean) {
        RestClient.getReliableConnection().request(link.requestUrl(), object : RestClient.ResponseCallback {
            // A reply without a title gives optString's empty string.
            override fun success(response: JSONObject) { show(response.optString("title")) }

            // Once the fragment is detached, context is null and the error is dropped.
            override fun fail(error: Exception) { context?.let { show(Translations.errorTranslations(it, error)) } }
        })
    }

    /**
     * Before the view exists, or after it is destroyed, this writes nothing.
     */
    private fun show(text: String) { (view as TextView?)?.text = text }
}
