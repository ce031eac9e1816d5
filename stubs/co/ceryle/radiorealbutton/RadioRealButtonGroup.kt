// Stand-in for the RadioRealButton library: a row of RadioRealButtons of which one is selected.
package co.ceryle.radiorealbutton

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * Selects one of its [RadioRealButton] children (position = index among those buttons, -1 = none).
 * A click on a button selects it, calls [OnClickedButtonListener] and, if the position changed,
 * [OnPositionChangedListener]; [setPosition] changes the selection and calls only the latter.
 */
open class RadioRealButtonGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    fun interface OnClickedButtonListener {
        fun onClickedButton(button: RadioRealButton, position: Int)
    }

    fun interface OnPositionChangedListener {
        fun onPositionChanged(button: RadioRealButton?, currentPosition: Int, lastPosition: Int)
    }

    private var selected = -1
    private var clickedListener: OnClickedButtonListener? = null
    private var positionListener: OnPositionChangedListener? = null

    private val buttons: List<RadioRealButton>
        get() = (0 until childCount).mapNotNull { getChildAt(it) as? RadioRealButton }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child is RadioRealButton) {
            child.setOnClickListener { onButtonClicked(child) }
            child.isSelected = buttons.indexOf(child) == selected
        }
    }

    private fun onButtonClicked(button: RadioRealButton) {
        val index = buttons.indexOf(button)
        if (index < 0) return
        select(index)
        clickedListener?.onClickedButton(button, index)
    }

    /** Selects the button at [position]; out-of-range positions are ignored. */
    fun setPosition(position: Int) {
        if (position !in buttons.indices) return
        select(position)
    }

    private fun select(position: Int) {
        val last = selected
        selected = position
        buttons.forEachIndexed { i, b -> b.isSelected = i == position }
        if (position != last) positionListener?.onPositionChanged(buttons[position], position, last)
    }

    fun setOnClickedButtonListener(listener: OnClickedButtonListener?) {
        clickedListener = listener
    }

    fun setOnPositionChangedListener(listener: OnPositionChangedListener?) {
        positionListener = listener
    }
}
