/*
 * Holds a section header row and looks up its sectionHeader TextView once, at construction, for
 * later binding.
 */
package historial.listado_historial

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mx.honeymustard.appzounydriver.R

class SectionViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    var name: TextView

    init {
        name = itemView.findViewById<View>(R.id.sectionHeader) as TextView
    }
}
