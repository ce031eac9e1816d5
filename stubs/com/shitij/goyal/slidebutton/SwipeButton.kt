// Stand-in for the slide-to-confirm button library: a Button that reports press, cancelled and confirmed swipes.
package com.shitij.goyal.slidebutton

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.Button

/**
 * A button confirmed by dragging a finger across at least [CONFIRM_FRACTION] of its width.
 * [confirmSwipe] (also reached through [performClick]) is the path a completed swipe takes.
 */
open class SwipeButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Button(context, attrs) {

    /** Callbacks of one swipe gesture. */
    interface Swipe {
        fun onButtonPress()
        fun onSwipeCancel()
        fun onSwipeConfirm()
    }

    private val callbacks = ArrayList<Swipe>()
    private var downX = 0f

    init {
        setBackgroundColor(Color.rgb(0x30, 0x60, 0xC0))
        setTextColor(Color.WHITE)
    }

    fun addOnSwipeCallback(swipe: Swipe) {
        callbacks.add(swipe)
    }

    /** Completes a swipe: every callback gets onSwipeConfirm. Does nothing while disabled. */
    fun confirmSwipe() {
        if (!isEnabled) return
        callbacks.toList().forEach { it.onSwipeConfirm() }
    }

    /** A click (e.g. from accessibility or a test) counts as a completed swipe. */
    override fun performClick(): Boolean {
        confirmSwipe()
        return super.performClick()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                callbacks.toList().forEach { it.onButtonPress() }
            }
            MotionEvent.ACTION_UP -> {
                if (width > 0 && event.x - downX >= width * CONFIRM_FRACTION) {
                    confirmSwipe()
                } else {
                    callbacks.toList().forEach { it.onSwipeCancel() }
                }
            }
            MotionEvent.ACTION_CANCEL -> callbacks.toList().forEach { it.onSwipeCancel() }
        }
        return true
    }

    companion object {
        const val CONFIRM_FRACTION = 0.7f
    }
}
