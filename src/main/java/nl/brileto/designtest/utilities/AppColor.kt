/*
 * Returns black and white as Android color ints.
 */
package nl.brileto.designtest.utilities

import android.graphics.Color

object AppColor {
    fun black() = Color.BLACK

    fun white() = Color.WHITE
}
