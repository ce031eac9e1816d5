/*
 * A RecyclerView adapter that shows the messages of a ticket chat, placing those whose email
 * equals correo in the right-hand layout and all others in the left-hand one. getItemViewType
 * decides 1 or 2 per message, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills the sender label, the message text and the formatted registration date.
 * The view type ties these calls together, since binding reads it back from the holder.
 */
package ticket.ver_ticket

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import mx.honeymustard.appzounydriver.R

class AdapterMensajes(private val context: Context, private val messages: ArrayList<MensajeTicket>,val correo:String) :
    RecyclerView.Adapter<AdapterMensajes.ViewHolder>() {

    // 1 = message sent by the current user, 2 = message from the other party
    private  var tipoMensaje : Int=0

    /**
     * Each call overwrites the shared tipoMensaje field and returns it, so the field only reflects
     * the last position asked about.
     */
    override fun getItemViewType(position: Int): Int {
        val msg =  messages[position]
        Log.e("Total", "" +messages.size)
        if (msg.email.equals (correo )){
            tipoMensaje= 1
        }    else{
            tipoMensaje= 2
        }
        return tipoMensaje
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View
        // Any view type other than 1 inflates the left-hand layout.
        if (viewType == 1 ) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.chat_derecha, parent, false)
        }
        else  {
            view = LayoutInflater.from(parent.context).inflate(R.layout.chat_izquierda, parent, false)
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Own messages are labelled with correo, and all others with the fixed text "Ejecutivo";
        // textViewTime receives the message text.
        if (holder.itemViewType == 1) {
            holder.textViewMessage.text =correo
        }
        else  {
            holder.textViewMessage.text = "Ejecutivo"
        }
        holder.textViewTime.text = messages[position].texto
        try{
            // The pattern gives a 24-hour clock, so an evening time shows as 21:05.
            val formato: SimpleDateFormat =SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())

            // With no registration date, lblFecha is emptied, as the holder may show another message's.
            if (messages[position].fecha_registro !=null )
            {
                holder.lblFecha.text =formato.format(messages [position].fecha_registro)

            }
            else holder.lblFecha.text = ""
        }catch (ex:Exception)
        {
            Log.e("Error Adaptador Fecha", "  "+ex)
        }
    }


    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * The three text views are looked up once when the holder is created and reused on every bind.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textViewMessage: TextView
        var textViewTime: TextView
        var lblFecha: TextView


        init {
            textViewMessage = itemView.findViewById(R.id.textViewMessage)
            textViewTime = itemView.findViewById(R.id.textViewTime)
            lblFecha  = itemView.findViewById(R.id.lblFecha)
        }
    }


}
