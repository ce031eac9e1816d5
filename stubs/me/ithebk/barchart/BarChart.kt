// Stand-in for the bar-chart library: a row of vertical bars, each a clickable child view.
package me.ithebk.barchart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * Holds bars left to right; bar i is child view i. A bar's height is barValue / [maxValue] of the
 * chart's height. Clicking a bar's view calls the [OnBarClickListener] with its model.
 */
open class BarChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    fun interface OnBarClickListener {
        fun onBarClick(model: BarChartModel)
    }

    /** Value that fills the whole height. */
    var maxValue: Int = 100

    private val bars = ArrayList<BarChartModel>()
    private var barClickListener: OnBarClickListener? = null

    init {
        orientation = HORIZONTAL
    }

    fun setOnBarClickListener(listener: OnBarClickListener?) {
        barClickListener = listener
    }

    fun addBar(model: BarChartModel) {
        bars.add(model)
        val view = BarView(context, model)
        view.setOnClickListener { barClickListener?.onBarClick(view.model) }
        addView(view, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
    }

    fun getBar(index: Int): BarChartModel = bars[index]

    /** Replaces the model of bar [index] and redraws it. */
    fun updateBar(index: Int, model: BarChartModel) {
        bars[index] = model
        (getChildAt(index) as BarView).apply {
            this.model = model
            invalidate()
        }
    }

    fun clearAll() {
        bars.clear()
        removeAllViews()
    }

    private inner class BarView(context: Context, var model: BarChartModel) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        init {
            isClickable = true
        }

        override fun onDraw(canvas: Canvas) {
            val textSize = 12 * resources.displayMetrics.density
            val barArea = height - textSize * 1.5f
            val fraction = if (maxValue > 0) model.barValue.coerceIn(0, maxValue).toFloat() / maxValue else 0f
            paint.color = model.barColor
            canvas.drawRect(width * 0.2f, barArea * (1 - fraction), width * 0.8f, barArea, paint)
            paint.color = Color.BLACK
            paint.textSize = textSize
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(model.barText ?: "", width / 2f, height - textSize * 0.3f, paint)
        }
    }
}
