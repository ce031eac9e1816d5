/*
 * Binds a list of Viaje records to RecyclerView rows, showing each trip's registration date, the
 * comment left for the driver and a read-only star rating. The adapter registers itself as the
 * click handler of every row it inflates and passes each tap on to the optional listener field, so
 * a caller reacts to row taps by setting that field.
 */
package perfil

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import modelo.Viaje

import mx.honeymustard.appzounydriver.R

class AdapterViajes(private val viajes: ArrayList<Viaje>, var context: Context) : RecyclerView.Adapter<AdapterViajes.ViewHolder>(), View.OnClickListener {

    /**
     * Receives the row clicks passed on by onClick; while it is null, tapping a row does nothing.
     */
    var listener: View.OnClickListener? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_viajes, null, false)
        // The adapter itself handles every row's clicks, which is why it implements
        // View.OnClickListener.
        v.setOnClickListener(this)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Day-month-year pattern in the device's default locale, built again on each bind.
        val formateador = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())

        holder.lblFecha.text = "" + formateador.format(viajes[position].fecha_registro)

        // The else branch always overwrites the label, so a recycled row never keeps the previous
        // trip's comment when this trip has none.
        if (viajes[position].comentariosAlConductor != null) {
            holder.lblComentario.text = viajes[position].comentariosAlConductor
        } else {
            holder.lblComentario.text = "Sin Comentario"
        }

        holder.rating.rating = viajes[position].ratingConductor.toFloat()
        // Indicator mode makes the bar display-only, so a tap cannot change the shown rating.
        holder.rating.setIsIndicator(true)

        // Layer 2 holds the filled stars
        val stars = holder.rating.progressDrawable as LayerDrawable
        // SRC_ATOP tints only the pixels the star drawable already paints, so the filled stars
        // take the app color and keep their shape.
        stars.getDrawable(2).setColorFilter( ContextCompat.getColor(context,R.color.colorZounyAzul ), PorterDuff.Mode.SRC_ATOP)

    }

    override fun getItemCount(): Int {
        return viajes.size
    }
    override fun onClick(v: View) {
        listener?.onClick(v)
    }
    /**
     * Looks up the three row views once per inflated row, so binding only sets their values.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var lblFecha: TextView = itemView.findViewById(R.id.lblFecha)
        var lblComentario: TextView = itemView.findViewById(R.id.lblComentario)
        var rating: RatingBar = itemView.findViewById(R.id.rating)

    }
}
