/*
 * Shows brand entries in a RecyclerView, each row with its name and a check icon when the entry is
 * marked selected, and narrows the rows by a typed query. The list passed in stays as given, while
 * contactListFiltered holds what is shown and is swapped by the filter's publishResults before a
 * full redraw. Row clicks look the entry up in that shown list and hand it to the listener.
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
import modelo.ListaMarcas
import mx.honeymustard.appzounydriver.R

class AdapterListadoMarca(private val context: Context, private val contactList: List<ListaMarcas>, private val listener: ContactsAdapterListener): RecyclerView.Adapter<AdapterListadoMarca.MyViewHolder>(), Filterable {
    /**
     * Starts as the same list as contactList, so every entry shows until a filter runs; counting,
     * binding and clicks all read this list.
     */
    private var contactListFiltered: List<ListaMarcas> = contactList
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterListadoMarca.MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_lista, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: AdapterListadoMarca.MyViewHolder, position: Int) {
        val contact = contactListFiltered[position]
        holder.lblMarca.text = contact.nombre_marca
        // Both branches set visibility because holders are reused; without the GONE branch a
        // recycled row could keep the check of an earlier entry.
        if (contact.isSeleccionado){
            holder.imgSelected.setImageDrawable(ContextCompat.getDrawable(context,
                R.drawable.icn_check))
            holder.imgSelected.visibility = View.VISIBLE
        }else{
            holder.imgSelected.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return contactListFiltered.size
    }

    override fun getFilter(): Filter {

        return object: Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                // This runs on a worker thread, so the shown list is replaced only in
                // publishResults, on the UI thread.
                val resultado: List<ListaMarcas>
                // An empty query brings back the full list, so clearing the search box shows every
                // brand again.
                if (charString.isEmpty()) {
                    resultado = contactList
                } else {
                    val filteredList: MutableList<ListaMarcas> = ArrayList()
                    for (row in contactList) {
                        // case-insensitive match on the brand name
                        if (row.nombre_marca.lowercase()
                                .contains(charString.lowercase()))
                        {
                            filteredList.add(row)
                        }
                    }
                    resultado = filteredList
                }
                val filterResults: FilterResults = Filter.FilterResults()
                filterResults.values = resultado
                return filterResults
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                contactListFiltered = filterResults.values as ArrayList<ListaMarcas>
                // The new list can differ in length and order from the last one, so the whole set
                // is redrawn instead of single rows.
                notifyDataSetChanged()
            }
        }
    }

    inner class MyViewHolder(view: View): RecyclerView.ViewHolder(view){
        var lblMarca: TextView = view.findViewById(R.id.lblMarca)
        var imgSelected: ImageView = view.findViewById(R.id.imgSelected)
        init {
            // The position is read when the click happens, so the entry comes from whichever
            // filtered list is current then.
            view.setOnClickListener{
                listener.onContactSelected(contactListFiltered.get(adapterPosition))
            }
        }
    }

    interface ContactsAdapterListener{
        /**
         * Called with the brand of the tapped row.
         */
        fun onContactSelected(contact: ListaMarcas?)
    }
}
