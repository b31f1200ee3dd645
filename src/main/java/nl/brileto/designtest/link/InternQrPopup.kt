/*
 * Reads the QR popup's texts and image address from JSON, each missing key giving an empty string.
 * Building one also replaces the shared lastLink with its scan link, or with null when the JSON
 * has none, so lastLink follows the latest popup.
 */
package nl.brileto.designtest.link

import org.json.JSONObject

class InternQrPopup(json: JSONObject) {
    val title: String = json.optString("title")
    val scanTabTitle: String = json.optString("scan_tab_title")
    val showCodeTabTitle: String = json.optString("show_code_tab_title")
    val ownerName: String = json.optString("owner_name")
    val ownerExplanation: String = json.optString("owner_explanation")
    val ownerQrImage: String = json.optString("owner_qr_image")
    val requestAccessText: String = json.optString("request_access_text")
    val requestAccessButtonText: String = json.optString("request_access_button_text")

    init {
        // A scanned code is sent to this popup's scan link.
        lastLink = json.optString("scan_link", null)?.let { Link(it) }
    }

    companion object {
        var blocked = false
        var lastLink: Link? = null
    }
}
