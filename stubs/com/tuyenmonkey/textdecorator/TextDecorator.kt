// Stand-in for the text-decoration library: builds a SpannableString and sets it on a TextView.
package com.tuyenmonkey.textdecorator

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.widget.TextView
import androidx.core.content.ContextCompat

/** Collects spans over [content]; [build] puts the decorated text on the TextView. */
class TextDecorator private constructor(private val textView: TextView, content: String) {

    private val text = SpannableString(content)

    /** Colours characters [start, end) with the colour resource [colorResId]. */
    fun setTextColor(colorResId: Int, start: Int, end: Int): TextDecorator = apply {
        val color = ContextCompat.getColor(textView.context, colorResId)
        text.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Underlines characters [start, end). */
    fun underline(start: Int, end: Int): TextDecorator = apply {
        text.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun build() {
        textView.text = text
    }

    companion object {
        @JvmStatic
        fun decorate(textView: TextView, content: String): TextDecorator = TextDecorator(textView, content)
    }
}
