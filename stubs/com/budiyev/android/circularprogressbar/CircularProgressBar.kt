// Stand-in for the circular progress bar library: a View drawing progress / maximum as an arc.
package com.budiyev.android.circularprogressbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** Draws a ring whose filled arc is progress / maximum; progress is kept within 0..maximum. */
open class CircularProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var maximum = 100f
    private var progress = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val oval = RectF()

    fun getMaximum(): Float = maximum

    fun setMaximum(maximum: Float) {
        this.maximum = maximum.coerceAtLeast(0f)
        progress = progress.coerceIn(0f, this.maximum)
        invalidate()
    }

    fun setProgress(progress: Float) {
        this.progress = progress.coerceIn(0f, maximum)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val stroke = 4 * resources.displayMetrics.density
        paint.strokeWidth = stroke
        oval.set(stroke, stroke, width - stroke, height - stroke)
        paint.color = Color.LTGRAY
        canvas.drawOval(oval, paint)
        paint.color = Color.rgb(0x30, 0x60, 0xC0)
        val sweep = if (maximum > 0f) 360f * progress / maximum else 0f
        canvas.drawArc(oval, -90f, sweep, false, paint)
    }
}
