package obmetor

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

/**
 * Keeps the caller's list instead of a copy, so addMensaje also grows that list.
 */
class AdapterChatViaje(
    context: Context,
    private val messages: ArrayList<ChatViajeModelo>,
    val idUsuario: String
) : RecyclerView.Adapter<AdapterChatViaje.ViewHolder>() {

    /**
     * Holds the type from the most recent getItemViewType call, which may be another row's. The
     * create and bind methods read their viewType argument and the holder's type instead.
     */
    private var tipoMensaje:Int=0
    fun addMensaje(ms: ChatViajeModelo) {
        messages.add(ms)
        notifyItemInserted(messages.size - 1)
    }
    /**
     * Only the first item with a matching id is refreshed, and ms itself is not stored. The change
     * must already be in the object held in the list.
     */
    fun updateMessage(ms: ChatViajeModelo){
        for (i in 0 until  messages.size){
            if (ms.id==messages.get(i).id){
                notifyItemChanged(i)
                break
            }
        }
    }


    override fun getItemViewType(position: Int): Int {
        val mensaje = messages[position]
        Log.e("Total", "" + messages.size)
        // Messages whose idUsuario equals the adapter's idUsuario are type 1 (right-hand layout).
        // All others are type 2.
        if (mensaje.idUsuario.equals(idUsuario)) tipoMensaje = 1
        else tipoMensaje = 2
        return tipoMensaje
    }


    // Establece el Lyout dependiendo del tipo de usuario
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Infla el layout correspondiente según el tipo de usuario
        val view: View = if (viewType == 1) {
            LayoutInflater.from(parent.context)
                .inflate(R.layout.chat_derecha, parent, false)
        } else {

            LayoutInflater.from(parent.context).inflate(R.layout.chat_izquierda, parent, false)
        }
        // Retorna una instancia de ViewHolder con el layout inflado
        return ViewHolder(view)
    }

    // Asigna los datos correspondientes a un elemento de la lista de mensajes
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Asigna el nombre correspondiente dependiendo del tipo de usuario
        if (holder.itemViewType == 1) {
            // Mensaje del propio usuario
            holder.textViewMessage.text =  "Tú"

            // Read status is only written for type 1. Otherwise lblLeido keeps its text from the
            // layout or from a recycled view.
            if(messages.get(position).leido){
               holder.lblLeido.text="Leído"
            }else{
                holder.lblLeido.text="No Leído"
            }
        } else {
            // Mensaje de otro usuario
            holder.textViewMessage.text = messages.get(position).nombre
        }

        // Asigna el mensaje correspondiente
        holder.textViewTime.text = messages.get(position).texto
        // A formatting failure is only logged, and lblFecha keeps whatever text the recycled view
        // last showed.
        try {
            val format: SimpleDateFormat =
                SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
            holder.lblFecha.text = format.format(messages.get(position).fechaRegistro)
        } catch (e: Exception) {
            Log.e("Error Adaptador Fecha", "  " + e)
        }

    }

    // Retorna la cantidad de elementos en la lista de mensajes
    override fun getItemCount(): Int {
        return messages.size
    }

    // Clase interna que representa un solo elemento de la lista y sus vistas correspondientes
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Vistas
        var textViewMessage: TextView = itemView.findViewById(R.id.textViewMessage)

        /**
         * Receives the message text, not a time. The sender's name goes in textViewMessage.
         */
        var textViewTime: TextView = itemView.findViewById(R.id.textViewTime)

        var lblFecha: TextView = itemView.findViewById(R.id.lblFecha)

        /**
         * Both chat layouts must contain lblLeido, since the non-null property is looked up for
         * every holder.
         */
        val lblLeido: TextView = itemView.findViewById(R.id.lblLeido)


    }

}
