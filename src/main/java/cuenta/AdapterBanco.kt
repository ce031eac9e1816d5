/*
 * Shows a list of Banco items in a RecyclerView and filters it by a text query. Each row has the
 * bank's name and a check icon when the bank is selected. contactList stays the full source, while
 * contactListFiltered is what the adapter counts, binds and reads clicks from. The filter replaces
 * contactListFiltered and redraws. A click passes the bank at the clicked row of the filtered list
 * to the BancoAdapterListener.
 */
package cuenta

import android.annotation.SuppressLint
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

import java.util.ArrayList
import java.util.Locale

import modelo.Banco

import mx.honeymustard.appzounydriver.R

class AdapterBanco(
    private val context: Context,
    private val contactList: List<Banco>,
    internal val listener: BancoAdapterListener
) : RecyclerView.Adapter<AdapterBanco.MyViewHolder>(), Filterable {

    /**
     * Starts as the full list in init and is replaced only in publishResults. Every position the
     * adapter uses indexes into this list.
     */
    lateinit var contactListFiltered:List<Banco>

    init {
        this.contactListFiltered = contactList
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterBanco.MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_lista,parent,false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return contactListFiltered.size
    }

    @SuppressLint("ResourceType")
    override fun onBindViewHolder(holder: AdapterBanco.MyViewHolder, position: Int) {
        val modeloBanco = contactListFiltered.get(position)

        holder.lblMarca.text = modeloBanco.nombre

        // Both branches set visibility because row views are recycled. Without the GONE branch, a
        // row reused from a selected bank would keep its check.
        if (modeloBanco.isSeleccionado) {
            holder.imgSelected.setImageDrawable(ContextCompat.getDrawable(context , R.drawable.icn_check))
            holder.imgSelected.visibility = View.VISIBLE
        } else {
            holder.imgSelected.visibility = View.GONE
        }

    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * An empty query restores the full list. This runs off the main thread, so only
             * publishResults sets contactListFiltered.
             */
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val charString = charSequence.toString()
                val filtrada = if (charString.isEmpty()) {
                    contactList
                } else {
                    val filteredList = ArrayList<Banco>()
                    for (row in contactList) {

                        // keep banks whose name contains the query, ignoring case
                        if (row.nombre.toLowerCase(Locale.ROOT).contains(charString.toLowerCase(Locale.ROOT))) {
                            filteredList.add(row)
                        }
                    }

                    filteredList
                }

                val filterResults = Filter.FilterResults()
                filterResults.values = filtrada
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                contactListFiltered = filterResults.values as ArrayList<Banco>
                // Redraws every row, since the filtered list may differ in size and order from the
                // previous one.
                notifyDataSetChanged()
            }
        }
    }

    inner class MyViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        lateinit var lblMarca:TextView
        lateinit var imgSelected: ImageView

        init {
            lblMarca = itemView.findViewById(R.id.lblMarca)
            imgSelected = itemView.findViewById(R.id.imgSelected)

            itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // Reading from the filtered list means the listener gets the bank shown at
                    // that row, not the bank at the same index of the full list.
                    listener.onContactSelected(contactListFiltered.get(getAdapterPosition()))
                }
            })
        }

    }

    /**
     * The adapter always passes a bank taken from its filtered list, though the parameter type
     * allows null.
     */
    interface BancoAdapterListener {
        fun onContactSelected(contact: Banco?)
    }
}
