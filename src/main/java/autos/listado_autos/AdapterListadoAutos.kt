/*
 * Binds a list of Auto objects to RecyclerView rows that show the brand, the model with its plate,
 * a photo and a default marker. Every row view gets the adapter itself as click listener. The
 * adapter forwards each click to whatever listener was last passed to setOnClickListenera, if one
 * was set.
 */
package autos.listado_autos

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import modelo.Auto

import mx.honeymustard.appzounydriver.R

class AdapterListadoAutos(private val listaDatos: ArrayList<Auto>, private val applicationContext: Context):
        RecyclerView.Adapter<AdapterListadoAutos.ViewHolderDatos>(), View.OnClickListener {

    private var listener: View.OnClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderDatos {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_auto, null, false)
        view.setOnClickListener(this)
        return ViewHolderDatos(view)
    }

    override fun onBindViewHolder(holder: ViewHolderDatos, position: Int) {
        holder.lblMarca.text = listaDatos[position].marca
        // For modelo Aveo and placa abc123 the text is "Aveo Placa: ABC123". The plate is
        // upper-cased with the default locale.
        holder.lblModelo.text = "${listaDatos[position].modelo} Placa: ${listaDatos[position].placa.toUpperCase()}"
        // With no photo URL the camera icon is loaded, so a reused row drops the previous car's image.
        if(!listaDatos[position].foto_auto.isNullOrEmpty()){Picasso.get().load(listaDatos[position].foto_auto).into(holder.imgDocumento)}
        else {Picasso.get().load(R.drawable.camera).into(holder.imgDocumento)}
        // Both branches set visibility because a recycled row may still show the marker from its
        // previous item.
        if (listaDatos[position].predeterminado) {holder.imgPredeterminado.visibility = View.VISIBLE}
        else {holder.imgPredeterminado.visibility = View.GONE}
    }

    fun setOnClickListenera(listener: View.OnClickListener?) {this.listener = listener}

    override fun onClick(v: View) {
        // With no listener set, clicks are dropped.
        listener?.onClick(v)
    }

    override fun getItemCount(): Int {
        return listaDatos.size
    }

    /**
     * Looks up each child view once per holder, so binding only has to assign values.
     */
    inner class ViewHolderDatos(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var lblMarca: TextView = itemView.findViewById<View>(R.id.lblMarca) as TextView
        var lblModelo: TextView = itemView.findViewById<View>(R.id.lblModelo) as TextView
        var imgDocumento: ImageView = itemView.findViewById<View>(R.id.imgDocumento) as ImageView
        var imgPredeterminado: ImageView = itemView.findViewById<View>(R.id.imgPredeterminado) as ImageView

    }

}
