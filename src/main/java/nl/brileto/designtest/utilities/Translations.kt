/*
 * Formats app_error with the exception's localized message, or with its class name when there is
 * none.
 */
package nl.brileto.designtest.utilities

import android.content.Context
import nl.brileto.designtest.R

object Translations {
    fun errorTranslations(context: Context, error: Exception): String =
        context.getString(R.string.app_error, error.localizedMessage ?: error.javaClass.simpleName)
}
