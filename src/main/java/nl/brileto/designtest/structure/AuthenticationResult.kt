/*
 * Keeps a login's error and the answer's token; a missing or empty token becomes null.
 */
package nl.brileto.designtest.structure

import org.json.JSONObject

class AuthenticationResult(response: JSONObject, val error: Exception?) {
    val token: String? = response.optString("token").ifEmpty { null }
}
