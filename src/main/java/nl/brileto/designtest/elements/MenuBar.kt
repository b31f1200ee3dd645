/*
 * Rebuilds a horizontal bar from a MenuStructure on each update: left buttons, then the title
 * stretched over the leftover width, then right buttons, all TextViews colored from the structure.
 * All views are removed first, so the bar shows only the latest structure.
 */
package nl.brileto.designtest.elements

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

class MenuBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    class MenuButton(val icon: String, val action: () -> Unit)

    class MenuStructure(val backgroundColor: Int, val textColor: Int, val iconColor: Int, val title: String,
                        val leftButtons: List<MenuButton>, val rightButtons: List<MenuButton>)

    fun update(structure: MenuStructure) {
        removeAllViews()
        setBackgroundColor(structure.backgroundColor)
        structure.leftButtons.forEach { addButton(it, structure.iconColor) }
        /**
         * Width 0 with weight 1 gives the title all the space the buttons leave, which pushes the
         * right buttons to the edge.
         */
        addView(text(structure.title, structure.textColor), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        structure.rightButtons.forEach { addButton(it, structure.iconColor) }
    }

    // There is no icon font, so a button shows its icon's name as a word: "md_close" reads "close".
    private fun addButton(button: MenuButton, color: Int) {
        addView(text(button.icon.removePrefix("md_"), color).apply { setOnClickListener { button.action() } })
    }

    private fun text(text: String, color: Int) = TextView(context).apply {
        this.text = text
        setTextColor(color)
        // Padding is in pixels.
        setPadding(24, 24, 24, 24)
    }
}
