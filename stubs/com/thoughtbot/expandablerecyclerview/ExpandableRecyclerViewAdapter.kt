// Stand-in for the expandable RecyclerView library: an adapter listing groups and the children of expanded groups.
package com.thoughtbot.expandablerecyclerview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

/**
 * Flattens [groups] into rows: each group row is followed by its children while it is expanded.
 * All groups start collapsed; a click on a group row (or [toggleGroup]) expands or collapses it.
 */
abstract class ExpandableRecyclerViewAdapter<GVH : GroupViewHolder, CVH : ChildViewHolder>(
    private val groups: List<ExpandableGroup<*>>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val expanded = BooleanArray(groups.size)

    abstract fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): GVH

    abstract fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): CVH

    abstract fun onBindGroupViewHolder(holder: GVH, flatPosition: Int, group: ExpandableGroup<*>?)

    abstract fun onBindChildViewHolder(holder: CVH, flatPosition: Int, group: ExpandableGroup<*>, childIndex: Int)

    /** Group index and child index (-1 for the group row itself) of a flat position. */
    private fun locate(flatPosition: Int): Pair<Int, Int> {
        var row = 0
        groups.forEachIndexed { g, group ->
            if (row == flatPosition) return g to -1
            row++
            if (expanded[g]) {
                if (flatPosition < row + group.itemCount) return g to flatPosition - row
                row += group.itemCount
            }
        }
        throw IndexOutOfBoundsException("No row at $flatPosition")
    }

    override fun getItemCount(): Int =
        groups.indices.sumOf { 1 + if (expanded[it]) groups[it].itemCount else 0 }

    override fun getItemViewType(position: Int): Int =
        if (locate(position).second < 0) GROUP_VIEW_TYPE else CHILD_VIEW_TYPE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == GROUP_VIEW_TYPE) {
            onCreateGroupViewHolder(parent, viewType).also { it.onToggle = ::toggleGroup }
        } else {
            onCreateChildViewHolder(parent, viewType)
        }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (g, child) = locate(position)
        if (child < 0) {
            val groupHolder = holder as GVH
            onBindGroupViewHolder(groupHolder, position, groups[g])
            if (expanded[g]) groupHolder.expand() else groupHolder.collapse()
        } else {
            onBindChildViewHolder(holder as CVH, position, groups[g], child)
        }
    }

    /** Expands or collapses the group whose row is at [flatPosition]; returns true if now expanded. */
    fun toggleGroup(flatPosition: Int): Boolean {
        val (g, child) = locate(flatPosition)
        require(child < 0) { "Row $flatPosition is not a group" }
        val count = groups[g].itemCount
        expanded[g] = !expanded[g]
        if (expanded[g]) {
            notifyItemRangeInserted(flatPosition + 1, count)
        } else {
            notifyItemRangeRemoved(flatPosition + 1, count)
        }
        return expanded[g]
    }

    companion object {
        const val GROUP_VIEW_TYPE = 2
        const val CHILD_VIEW_TYPE = 1
    }
}
