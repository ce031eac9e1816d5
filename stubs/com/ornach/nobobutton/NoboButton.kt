// Stand-in for the styled-button library: a plain Button.
package com.ornach.nobobutton

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/** A plain Button; text comes from android:text. */
open class NoboButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Button(context, attrs)
