// Stand-in for the expandable RecyclerView library: the view holder of a group row; a click toggles the group.
package com.thoughtbot.expandablerecyclerview.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A click on the row asks the adapter to toggle the group, then calls [expand] or [collapse]
 * for the new state.
 */
open class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /** Set by the adapter: toggles the group at a flat position, returns true if now expanded. */
    internal var onToggle: ((Int) -> Boolean)? = null

    init {
        itemView.setOnClickListener {
            val position = bindingAdapterPosition
            val toggle = onToggle
            if (position != RecyclerView.NO_POSITION && toggle != null) {
                if (toggle(position)) expand() else collapse()
            }
        }
    }

    /** Called when the group opens (and on bind while open). */
    open fun expand() {}

    /** Called when the group closes (and on bind while closed). */
    open fun collapse() {}
}
