// Stand-in for the sectioned RecyclerView library: an adapter listing each section header followed by its children.
package com.intrusoft.sectionedrecyclerview

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Flattens [sectionItemList] into rows: section 0's header, its children, section 1's header, ...
 * (a null list gives no rows). Children are read from [Section.getChildItems] on every lookup.
 */
abstract class SectionRecyclerViewAdapter<S : Section<C>, C, SVH : RecyclerView.ViewHolder, CVH : RecyclerView.ViewHolder>(
    @Suppress("UNUSED_PARAMETER") context: Context,
    sectionItemList: List<S>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val sections: List<S> = sectionItemList ?: emptyList()

    abstract fun onCreateSectionViewHolder(sectionViewGroup: ViewGroup, viewType: Int): SVH

    abstract fun onCreateChildViewHolder(childViewGroup: ViewGroup, viewType: Int): CVH

    abstract fun onBindSectionViewHolder(sectionViewHolder: SVH, sectionPosition: Int, section: S)

    abstract fun onBindChildViewHolder(childViewHolder: CVH, sectionPosition: Int, childPosition: Int, child: C)

    /** Section index and child index (-1 for the header row) of a flat position. */
    private fun locate(position: Int): Pair<Int, Int> {
        var row = 0
        sections.forEachIndexed { s, section ->
            if (row == position) return s to -1
            row++
            val count = section.getChildItems().size
            if (position < row + count) return s to position - row
            row += count
        }
        throw IndexOutOfBoundsException("No row at $position")
    }

    override fun getItemCount(): Int = sections.sumOf { 1 + it.getChildItems().size }

    override fun getItemViewType(position: Int): Int =
        if (locate(position).second < 0) SECTION_VIEW_TYPE else CHILD_VIEW_TYPE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == SECTION_VIEW_TYPE) onCreateSectionViewHolder(parent, viewType)
        else onCreateChildViewHolder(parent, viewType)

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (s, child) = locate(position)
        val section = sections[s]
        if (child < 0) {
            onBindSectionViewHolder(holder as SVH, s, section)
        } else {
            onBindChildViewHolder(holder as CVH, s, child, section.getChildItems()[child])
        }
    }

    companion object {
        const val SECTION_VIEW_TYPE = 0
        const val CHILD_VIEW_TYPE = 1
    }
}
