/*
 * Lists color catalog entries in a RecyclerView, marks selected ones with a check icon and narrows
 * the list by a text query. Binding, counting and clicks all read contactListFiltered, which the
 * filter replaces while contactList stays the full source. A tap reports its color to the
 * ColorAdapterListener passed in.
 */
package autos.informacion_auto

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import modelo.CatColor

import mx.honeymustard.appzounydriver.R

class AdapterListadoColor(private val context: Context, private val contactList: ArrayList<CatColor>,val listener: ColorAdapterListener):
    RecyclerView.Adapter<AdapterListadoColor.MyViewHolder>(),
    Filterable {
    /**
     * Starts as the same list object as contactList, so before any filtering the adapter shows
     * every color.
     */
    var contactListFiltered: List<CatColor> = contactList

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var lblMarca : TextView = view.findViewById(R.id.lblMarca)
        var imgSelected: ImageView = view.findViewById(R.id.imgSelected)

        init {
            view.setOnClickListener {
                // The color is looked up in the current filtered list at tap time, so after
                // filtering, a tap reports the row actually shown.
                listener.onContactSelected(contactListFiltered[adapterPosition])
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_lista, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val color = contactListFiltered[position]
        holder.lblMarca.text = color.nombre


        // A null isSeleccionado counts as not selected. The GONE branch is needed because a
        // recycled row may still show the icon from an earlier binding.
        if (color.isSeleccionado == true) {
            holder.imgSelected.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_check))
            holder.imgSelected.visibility = View.VISIBLE
        } else {
            holder.imgSelected.visibility = View.GONE
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                // An empty query restores the full list.
                // This runs on a worker thread, so the shown list is replaced only in
                // publishResults, on the UI thread.
                val resultado = if (charString.isEmpty()) {
                    contactList
                } else {
                    val filteredList: ArrayList<CatColor> = ArrayList()
                    for (row in contactList) {
                        // case-insensitive match on the color name
                        if (row.nombre.lowercase(Locale.ROOT).contains(charString.lowercase(Locale.ROOT))) {
                            filteredList.add(row)
                        }
                    }
                    filteredList

                }
                val filterResults = FilterResults()
                filterResults.values = resultado
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // The cast holds in both branches, since contactList and filteredList are each
                // ArrayLists.
                contactListFiltered = filterResults.values as ArrayList<CatColor>
                notifyDataSetChanged()
            }
        }
    }




    override fun getItemCount(): Int {
        // Counting the filtered list keeps the row count in step with the list that
        // onBindViewHolder indexes.
        return contactListFiltered.size
    }

    interface ColorAdapterListener {
        fun onContactSelected(contact: CatColor?)
    }


}
