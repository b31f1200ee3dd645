/*
 * Runs each request on its own new thread and reports the parsed JSON object, or any exception on
 * the way, through ResponseCallback. serverUrl takes the address from setBaseUrl first, then from
 * SessionManager's override, then from the server_url resource.
 */
package nl.brileto.designtest

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class RestClient {

    interface ResponseCallback {
        fun success(response: JSONObject)
        fun fail(error: Exception)
    }

    fun loginQr(loginUrl: String, callback: ResponseCallback) = request(loginUrl, callback)

    // Gets url, relative to the server address, with the session's token; answers on the main thread.
    fun request(url: String, callback: ResponseCallback) {
        val handler = Handler(Looper.getMainLooper())
        Thread {
            try {
                val connection = URL(URL(serverUrl()), url).openConnection() as HttpURLConnection
                SessionManager.instance.session?.token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                // A status of 400 or more makes inputStream throw, so the caller's fail runs, as
                // it also does for a body that is not a JSON object.
                val response = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                handler.post { callback.success(response) }
            } catch (e: Exception) {
                handler.post { callback.fail(e) }
            }
        }.start()
    }

    companion object {
        private var baseUrl: String? = null

        fun setBaseUrl(url: String) { baseUrl = url }

        private fun serverUrl() = baseUrl ?: SessionManager.instance.overrideBaseUrl
            ?: App.instance.getString(R.string.server_url)

        fun getReliableConnection() = RestClient()
    }
}
