// Stand-in for the month/year picker library: an AlertDialog with month and year NumberPickers.
package com.whiteelephant.monthpicker

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.text.DateFormatSymbols

/**
 * Shows a year picker (and a month picker unless year-only). The OK button, or [confirm], passes
 * the picked month (0-11) and year to the [OnDateSetListener] and dismisses the dialog.
 */
class MonthPickerDialog private constructor(
    context: Context,
    private val listener: OnDateSetListener,
    year: Int,
    month: Int,
    minYear: Int,
    maxYear: Int,
    yearOnly: Boolean,
    title: String?
) : AlertDialog(context) {

    fun interface OnDateSetListener {
        fun onDateSet(selectedMonth: Int, selectedYear: Int)
    }

    private val monthPicker = NumberPicker(context).apply {
        minValue = 0
        maxValue = 11
        displayedValues = DateFormatSymbols.getInstance().months.copyOf(12)
        value = month.coerceIn(0, 11)
        visibility = if (yearOnly) View.GONE else View.VISIBLE
    }

    private val yearPicker = NumberPicker(context).apply {
        maxValue = maxYear
        minValue = minYear
        value = year.coerceIn(minYear, maxYear)
    }

    init {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.addView(monthPicker)
        row.addView(yearPicker)
        setView(row)
        if (title != null) setTitle(title)
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ -> confirm() }
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel)) { _, _ -> cancel() }
    }

    /** Month shown in the month picker, 0 = January. */
    var selectedMonth: Int
        get() = monthPicker.value
        set(value) { monthPicker.value = value }

    /** Year shown in the year picker; values outside the year range are clamped. */
    var selectedYear: Int
        get() = yearPicker.value
        set(value) { yearPicker.value = value }

    /** Reports the picked month and year to the listener and dismisses the dialog. */
    fun confirm() {
        listener.onDateSet(selectedMonth, selectedYear)
        dismiss()
    }

    /** Collects the options; [build] makes the dialog. */
    class Builder(
        private val activity: Activity,
        private val listener: OnDateSetListener,
        private val year: Int,
        private val month: Int
    ) {
        private var minYear = DEFAULT_MIN_YEAR
        private var maxYear = DEFAULT_MAX_YEAR
        private var yearOnly = false
        private var title: String? = null

        fun showYearOnly(): Builder = apply { yearOnly = true }

        fun setYearRange(minYear: Int, maxYear: Int): Builder = apply {
            this.minYear = minOf(minYear, maxYear)
            this.maxYear = maxOf(minYear, maxYear)
        }

        fun setTitle(title: String?): Builder = apply { this.title = title }

        fun build(): MonthPickerDialog =
            MonthPickerDialog(activity, listener, year, month, minYear, maxYear, yearOnly, title)
    }

    private companion object {
        const val DEFAULT_MIN_YEAR = 1900
        const val DEFAULT_MAX_YEAR = 2100
    }
}
