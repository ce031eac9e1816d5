/*
 * Shows a searchable list of Country rows in a RecyclerView and reports a tapped row to a
 * listener. contactList holds every item, and contactListFiltered holds the rows currently shown,
 * which all binding, counting and clicks read. getFilter builds the subset in performFiltering,
 * and publishResults swaps it in and redraws the list.
 */
package registro

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import mx.honeymustard.appzounydriver.R

class AdapterBusqueda (private val contactList: List<Country>,
                       internal val listener: ContactsAdapterListener) : RecyclerView.Adapter<AdapterBusqueda.MyViewHolder>(), Filterable {

    /**
     * Callback the owner implements to receive the Country of the tapped row.
     */
    interface ContactsAdapterListener {
        fun onContactSelected(contact: Country?)
    }

    /**
     * Starts as the full list and is replaced only in publishResults.
     */
    internal var contactListFiltered: List<Country> = contactList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_country, parent, false)
        return MyViewHolder(itemView)
    }


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view){
        var lblNombre : TextView = view.findViewById(R.id.lblNombre)
        var lblCode: TextView
        var imgFlag: ImageView

        init {
            lblNombre = itemView.findViewById(R.id.lblNombre)
            lblCode = itemView.findViewById(R.id.lblCode)
            imgFlag = itemView.findViewById(R.id.imgFlag)

            // The position is read at click time, so the reported Country is the one now shown
            // even after filtering changes the list.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // send selected contact in callback
                  listener.onContactSelected(contactListFiltered[adapterPosition])
                }
            })

        }

    }



    /**
     * lblNombre is set twice, and the last value is shown: name "Mexico" with code "MX" gives
     * "Mexico (MX)", while lblCode shows the dial code.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val contact = contactListFiltered[position]
        holder.lblNombre.text = contact.dialCode
        holder.lblCode.text = contact.dialCode
        holder.lblNombre.text = "${contact.name} (${contact.code})"

        // Picasso loads the flag into the recycled ImageView, and a new bind to the same view
        // takes the image's place.
        Picasso.get()
                .load(contact.flag)
                .into(holder.imgFlag)
    }

    override fun getItemCount(): Int {
        return contactListFiltered.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Filter runs this method off the main thread, so only publishResults assigns
             * contactListFiltered.
             */
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val charString = charSequence.toString()
                // An empty query restores the full list, not an empty one.
                val filtrada = if (charString.isEmpty()) {
                    contactList
                } else {
                    // A new list is built on each run, so the list published earlier stays
                    // unchanged.
                    val filteredList = ArrayList<Country>()
                    for (row in contactList) {

                        // match by name or country code, ignoring case
                        if (row.name.toLowerCase().contains(charString.toLowerCase()) || row.code.toLowerCase().contains(charString.toLowerCase())) {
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
                // The cast holds because performFiltering always stores a List<Country> in values.
                contactListFiltered = filterResults.values as List<Country>
                // Every row is rebound, because the old and new lists are not compared.
                notifyDataSetChanged()
            }
        }
    }


}
