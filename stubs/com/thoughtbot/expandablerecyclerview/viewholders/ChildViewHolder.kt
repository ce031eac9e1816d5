// Stand-in for the expandable RecyclerView library: the view holder of a child row.
package com.thoughtbot.expandablerecyclerview.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A plain view holder for a child row. */
open class ChildViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
