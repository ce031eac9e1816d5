// Stand-in for the bar-chart library: the data of one bar.
package me.ithebk.barchart

/** One bar: height value (0..max, percent by default), colour, label and a free tag. */
class BarChartModel {
    var barValue: Int = 0
    var barColor: Int = 0
    var barText: String? = null
    var barTag: Any? = null
}
