// Stand-in for the sectioned RecyclerView library: a section header that owns its child items.
package com.intrusoft.sectionedrecyclerview

/** A section of a [SectionRecyclerViewAdapter]; its header row is followed by [getChildItems]. */
interface Section<C> {
    fun getChildItems(): List<C>
}
