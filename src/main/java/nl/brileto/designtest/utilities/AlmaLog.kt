/*
 * Logs debug lines, and exceptions with their stack trace, to Logcat under one tag.
 */
package nl.brileto.designtest.utilities

import android.util.Log

object AlmaLog {
    private const val TAG = "Alma"

    fun d(message: String) { Log.d(TAG, message) }

    fun e(exception: Exception) { Log.e(TAG, exception.message, exception) }
}
