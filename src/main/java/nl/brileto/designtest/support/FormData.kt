/*
 * Keeps fields in insertion order, a repeated name overwriting its value, and encodes them as a
 * URL-encoded query joined by &.
 */
package nl.brileto.designtest.support

import java.net.URLEncoder

class FormData {
    private val fields = LinkedHashMap<String, String>()

    fun put(name: String, value: String) { fields[name] = value }

    fun query() = fields.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
}
