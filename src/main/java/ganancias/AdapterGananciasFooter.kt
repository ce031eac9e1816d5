/*
 * Shows a list of trips in a RecyclerView with one header row before them and one footer row after
 * them. getItemCount adds two rows to the trip count, and getItemViewType assigns position 0 to
 * the header, the position after the last trip to the footer, and every position between to a
 * trip. onCreateViewHolder inflates the layout for that type, and onBindViewHolder fills it. The
 * footer shows total, which is passed in separately and not summed from the trips.
 */
package ganancias

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.DecimalFormat
import java.util.ArrayList

import mx.honeymustard.appzounydriver.R

/**
 * viajes is read directly on each call, so its current size sets the row count.
 */
class AdapterGananciasFooter(private val viajes: ArrayList<GananciaViaje>, var total: Double) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private inner class HeaderViewHolder (view: View) : RecyclerView.ViewHolder(view) {
        var headerTitle: TextView = view.findViewById<View>(R.id.header_text) as TextView
    }

    private inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var lblTotalCantidad: TextView = view.findViewById<View>(R.id.lblTotalCantidad) as TextView


    }

    private inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemText: TextView = itemView.findViewById<View>(R.id.recycler_item_text) as TextView
        var lblTotal: TextView = itemView.findViewById<View>(R.id.lblTotal) as TextView


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_ITEM -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_item, parent, false)
                ItemViewHolder(v)
            }
            TYPE_HEADER -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_header, parent, false)
                HeaderViewHolder(v)
            }
            else -> {
                // Every type other than item or header, which in practice is TYPE_FOOTER, gets the
                // footer layout.
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_footer, parent, false)
                FooterViewHolder(v)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_HEADER
        } else if (position == viajes.size + 1) {
            TYPE_FOOTER
        } else TYPE_ITEM
    }

    override fun getItemCount(): Int {
        // Add extra views to show the header and the footer
        return viajes.size + 2
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {

            holder.headerTitle.text = "Destino"
        } else if (holder is FooterViewHolder) {
            //Footer
            val df = DecimalFormat("#.00")
            // The "#.00" pattern always shows two decimals but no forced leading zero, so 0.5
            // shows as "$.50" and 1234.5 as "$1234.50".
            holder.lblTotalCantidad.text = "$" + df.format(total)
        } else if (holder is ItemViewHolder) {
            // ContentView
            holder.itemText.text = viajes[position - 1].destino
            val df = DecimalFormat("#.00")
            // position - 1 skips the header row, so position 1 shows viajes[0].
            holder.lblTotal.text = "$" + df.format(viajes[position - 1].ganancia)
        }
    }

    companion object {
        /**
         * These constants only need to be distinct; getItemViewType returns them and
         * onCreateViewHolder switches on them.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_FOOTER = 1
        private const val TYPE_ITEM = 2
    }
}
