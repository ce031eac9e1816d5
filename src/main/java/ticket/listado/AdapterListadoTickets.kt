/*
 * Binds a list of Ticket items to rows that show a short ticket number, the subject and an open or
 * closed state. Every row view gets the adapter itself as its click listener. The adapter passes
 * each click on to the listener stored by setOnClickListenera, so a single listener receives
 * clicks from all rows. While none is set, clicks are ignored.
 */
package ticket.listado

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import modelo.Ticket
import mx.honeymustard.appzounydriver.R

class AdapterListadoTickets(private val listaDatos: ArrayList<Ticket>, var context: Context) : RecyclerView.Adapter<AdapterListadoTickets.ViewHolderDatos>(),View.OnClickListener {
    private var listener: View.OnClickListener? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterListadoTickets.ViewHolderDatos {
        // With a null parent, the layout_ attributes on the root of item_ticket are not applied.
        val vista = LayoutInflater.from(parent.context).inflate(R.layout.item_ticket, null, false)
        vista.setOnClickListener(this)
        return ViewHolderDatos(vista)
    }

    override fun onBindViewHolder(holder: AdapterListadoTickets.ViewHolderDatos, position: Int) {

        // The number shown is the document id up to its first dash: "123-abc" gives x = 3 and the
        // label "#123".
        val x=listaDatos[position].documentId.indexOf("-")
        Log.e("x", "" + x)

        // With no dash (-1) or a dash in first place (0) the id is not cut, so the whole id is
        // shown; for example "-abc" becomes "#-abc".
        if (x != -1 && x != 0) {
            holder.lblTicket.text = "#" + listaDatos[position].documentId.substring(0, x)
        } else {
            holder.lblTicket.text= "#" + listaDatos[position].documentId
        }


        holder.lblDescripcion.text=listaDatos[position].asunto
        // Only status 0 counts as open; any other value, not just 1, shows as closed.
        if(listaDatos[position].status == 0){
            holder.imgStatus.setImageDrawable( ContextCompat.getDrawable(context, R.drawable.icn_abierto))
            holder.lblStatus.text = "Abierto"
        }else{
            holder.imgStatus.setImageDrawable( ContextCompat.getDrawable(context, R.drawable.icn_cerrado))
            holder.lblStatus.text = "Cerrado"
        }
    }

    fun setOnClickListenera(listener: View.OnClickListener?) {
        this.listener = listener
    }

    override fun onClick(view: View) {
        listener?.onClick(view)
    }
    override fun getItemCount(): Int {
        return listaDatos.size
    }

    inner class ViewHolderDatos(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var lblTicket: TextView =itemView.findViewById(R.id.lblTicket)
        var lblStatus: TextView =itemView.findViewById(R.id.lblStatus)
        var lblDescripcion: TextView =itemView.findViewById(R.id.lblDescripcion)
        var imgStatus: ImageView =itemView.findViewById(R.id.imgStatus)

    }
}
