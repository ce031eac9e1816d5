/*
 * Shows a list of DocumentacionConductor entries in a RecyclerView. Each row gets the document
 * title, a status label, icon and background picked from the numeric status, and a thumbnail
 * loaded with Picasso. The adapter registers itself as the click listener on every row view it
 * inflates, then passes each click on to an optional listener set with setOnClickListenera.
 */
package zenrania

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import modelo.DocumentacionConductor

import mx.honeymustard.appzounydriver.R

/**
 * The list is held by reference and read by position at bind time, so changes to it appear only
 * after the adapter is notified.
 */
class AdapterDocumentos (
    private val listaDatos : ArrayList<DocumentacionConductor>,
    private val context: Context
) :
    RecyclerView.Adapter<AdapterDocumentos.ViewHolderDatos>(), View.OnClickListener {

    inner class ViewHolderDatos(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblNombreDoc : TextView = itemView.findViewById(R.id.lblNombreDocumento)
        var lblStatus : TextView = itemView.findViewById(R.id.lblStatus)
        var imgDocumento : ImageView = itemView.findViewById(R.id.imgDocumento)
        var imgStatus : ImageView = itemView.findViewById(R.id.imgStatus)
        var relative : RelativeLayout = itemView.findViewById(R.id.relative)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderDatos {
        //Inflar vista
        val vista = LayoutInflater.from(parent.context).inflate(R.layout.item_documento, null, false)
        // Every row reports its clicks to this adapter's onClick, which passes them on only if a
        // listener has been set.
        vista.setOnClickListener(this)
        return ViewHolderDatos(vista)
    }

    override fun onBindViewHolder(holder: ViewHolderDatos, position: Int) {
        //Recibir los datos del Archivo y configurarlos
        holder.lblNombreDoc.text = listaDatos.get(position).titulo

        // A status outside 0–3 matches no branch, so a recycled row keeps the label, colors and
        // icon left by the item it last showed.
        when(listaDatos.get(position).status){
            0 -> {
                // Status 0 clears the label, hides the icon and uses the rela background instead
                // of blanco.
                holder.lblStatus.text = ""
                holder.relative.setBackgroundColor(ContextCompat.getColor(context, R.color.rela))
                holder.imgStatus.visibility = View.GONE
            }
            1 -> {
                //aprobado
                holder.relative.setBackgroundColor(ContextCompat.getColor(context, R.color.blanco))
                holder.lblStatus.text = "Aprobado"
                holder.lblStatus.setTextColor(ContextCompat.getColor(context, R.color.aprovado))
                holder.imgStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.approved))
                holder.imgStatus.visibility = View.VISIBLE
            }
            2 -> {
                //rechazado
                holder.relative.setBackgroundColor(ContextCompat.getColor(context, R.color.blanco))
                holder.lblStatus.text = "Rechazado"
                holder.lblStatus.setTextColor(ContextCompat.getColor(context, R.color.rechazado))
                holder.imgStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.negado))
                holder.imgStatus.visibility = View.VISIBLE
            }
            3 -> {
                //revisión
                holder.relative.setBackgroundColor(ContextCompat.getColor(context, R.color.blanco))
                holder.lblStatus.text = "En revisión"
                holder.lblStatus.setTextColor(ContextCompat.getColor(context, R.color.revision))
                holder.imgStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.revision))
                holder.imgStatus.visibility = View.VISIBLE
            }
        }

        // A null URL, or one of 10 characters or fewer, shows the centered camera placeholder.
        // Longer URLs are center-cropped and show the pdf drawable if they contain ".pdf", or the
        // image at the URL otherwise. For example, "doc.pdf" has 7 characters, so it shows the
        // camera placeholder, not the pdf icon.
        if(listaDatos.get(position).urlDocumento!=null){
            if(listaDatos.get(position).urlDocumento!!.length>10){
                holder.imgDocumento.scaleType=ImageView.ScaleType.CENTER_CROP
                if(listaDatos.get(position).urlDocumento!!.contains(".pdf")){
                    Picasso.get().load(R.drawable.pdf).into(holder.imgDocumento)
                }else{
                    Picasso.get().load(listaDatos.get(position).urlDocumento).into(holder.imgDocumento)
                }
            }else{
                holder.imgDocumento.scaleType=ImageView.ScaleType.CENTER
                Picasso.get().load(R.drawable.camera).into(holder.imgDocumento)
            }
        }else{
            holder.imgDocumento.scaleType=ImageView.ScaleType.CENTER
            Picasso.get().load(R.drawable.camera).into(holder.imgDocumento)
        }
    }

    /**
     * The row count always follows the current size of the shared list.
     */
    override fun getItemCount(): Int = listaDatos.size

    /**
     * Stays null until setOnClickListenera is called, and passing null there turns click
     * forwarding off again.
     */
    private var listener : View.OnClickListener? = null

    fun setOnClickListenera(listener: View.OnClickListener?){
        this.listener = listener
    }

    /**
     * Passes on the clicked row's root view unchanged, and drops the click when no listener is
     * set.
     */
    override fun onClick(v: View) {
        if (listener!=null){
            listener!!.onClick(v)
        }
    }
}
