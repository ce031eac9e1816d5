// Stand-in for the expandable RecyclerView library: a titled group of child items.
package com.thoughtbot.expandablerecyclerview.models

/** A group with a [title] and child [items] (the list passed in, or an empty one for null). */
open class ExpandableGroup<T>(val title: String?, items: List<T>?) {

    val items: List<T> = items ?: emptyList()

    val itemCount: Int
        get() = items.size
}
