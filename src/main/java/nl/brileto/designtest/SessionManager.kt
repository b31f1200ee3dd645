/*
 * One shared instance holds the signed-in AuthenticationResult, whose token RestClient sends, and
 * an optional server address that RestClient uses instead of the server_url resource.
 */
package nl.brileto.designtest

import nl.brileto.designtest.structure.AuthenticationResult

class SessionManager {
    var session: AuthenticationResult? = null
    var overrideBaseUrl: String? = null
        private set

    fun forgetSession() { session = null }

    fun updateOverrideBaseUrl(url: String) { overrideBaseUrl = url }

    companion object {
        val instance = SessionManager()
    }
}
