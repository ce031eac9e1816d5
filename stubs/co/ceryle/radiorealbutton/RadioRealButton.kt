// Stand-in for the RadioRealButton library: one selectable text button of a RadioRealButtonGroup.
package co.ceryle.radiorealbutton

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/** A text button; its colours follow [isSelected], which its group sets. Text comes from android:text. */
open class RadioRealButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
        isClickable = true
        applyColors()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        applyColors()
    }

    private fun applyColors() {
        setBackgroundColor(if (isSelected) Color.rgb(0x30, 0x60, 0xC0) else Color.WHITE)
        setTextColor(if (isSelected) Color.WHITE else Color.rgb(0x30, 0x60, 0xC0))
    }
}
