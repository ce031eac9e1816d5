/*
 * Binds each vehicle document to a row showing its title, a status label with colour and icon, and
 * a thumbnail. The status code picks the label, colours and icon. The stored URL picks the
 * thumbnail: a camera placeholder, a PDF icon, or the image loaded by Picasso. Every row's clicks
 * go to the adapter, which forwards them to whatever listener was set through setOnClickListenera.
 * That lets the screen map the clicked view back to its document.
 */
package autos.documentos_auto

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

import modelo.DocumentosAuto

import mx.honeymustard.appzounydriver.R

/**
 * The list is held by reference, so changes the caller makes to it show up after a notify call.
 */
class AdapterDocumentacionAuto(private val listaDatos : ArrayList<DocumentosAuto>, val context: Context): RecyclerView.Adapter<AdapterDocumentacionAuto.ViewHolderDatos>(), View.OnClickListener {

    /**
     * An optional external handler. It stays null until set, and clicks are dropped while it is
     * null.
     */
    private var listener : View.OnClickListener? = null

    /**
     * Each inflated row gets the adapter itself as its click listener. This means one external
     * listener serves all rows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderDatos {
        val vista = LayoutInflater.from(parent.context).inflate(R.layout.item_documento, null, false)
        vista.setOnClickListener(this)
        return ViewHolderDatos(vista)
    }

    override fun onBindViewHolder(holder: ViewHolderDatos, position: Int) {

        holder.lblNombreDoc.text = listaDatos[position].titulo

        // Recycled holders may still have the status icon hidden
        holder.imgStatus.visibility = View.VISIBLE

        // Codes 0 to 3 map to empty, Aprobado, Rechazado and En revisión. Any other code leaves
        // the label, colours and icon as the recycled holder last had them.
        when(listaDatos[position].status){
            0 -> {
                // Status 0 means nothing uploaded yet. The row gets the rela background, no label
                // text, and no status icon.
                holder.lblStatus.text = ""
                holder.relative.setBackgroundColor(ContextCompat.getColor(context, R.color.rela))
                holder.imgStatus.visibility = View.GONE

            }
            1 -> {
                holder.relative.setBackgroundColor(ContextCompat.getColor(context, R.color.blanco))
                holder.lblStatus.text = "Aprobado"
                holder.lblStatus.setTextColor(ContextCompat.getColor(context, R.color.aprovado))
                holder.imgStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.approved))
            }
            2 -> {
                holder.relative.setBackgroundColor(ContextCompat.getColor(context, R.color.blanco))
                holder.lblStatus.text = "Rechazado"
                holder.lblStatus.setTextColor(context.resources.getColor(R.color.rechazado))
                holder.imgStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.negado))
            }
            3 -> {
                holder.relative.setBackgroundColor(ContextCompat.getColor(context, R.color.blanco))
                holder.lblStatus.text = "En revisión"
                holder.lblStatus.setTextColor(ContextCompat.getColor(context, R.color.revision))
                holder.imgStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.revision))
            }
        }

        // A URL of 10 characters or fewer counts as missing. For example, the empty string written
        // after a deletion shows the camera placeholder.
        if (listaDatos[position].urlDocumento.length > 10) {
            holder.imgDocumento.scaleType = ImageView.ScaleType.CENTER_CROP
            // The match is on the substring anywhere in the URL and only in these two casings. A
            // mixed case like .Pdf falls through to loading the URL as an image.
            if (listaDatos[position].urlDocumento.contains(".pdf") || listaDatos[position].urlDocumento.contains(".PDF")) {
                Picasso.get().load(R.drawable.pdf).into(holder.imgDocumento)
            } else {
                Picasso.get().load(listaDatos[position].urlDocumento)
                        .into(holder.imgDocumento)
            }
        } else {
            // CENTER keeps the small placeholder icon at its own size instead of cropping it to
            // fill the view.
            holder.imgDocumento.scaleType = ImageView.ScaleType.CENTER
            Picasso.get().load(R.drawable.camera).into(holder.imgDocumento)
        }
    }

    override fun getItemCount(): Int = listaDatos.size

    /**
     * Passing null clears the handler, which makes row clicks do nothing.
     */
    fun setOnClickListenera(listener: View.OnClickListener?){
        this.listener = listener
    }

    override fun onClick(v: View) {
        listener?.onClick(v)
    }

    /**
     * Looks up the row's views once per holder, so binding does not repeat findViewById.
     */
    inner class ViewHolderDatos(vista: View): RecyclerView.ViewHolder(vista){
        val lblNombreDoc = vista.findViewById<View>(R.id.lblNombreDocumento) as TextView
        val lblStatus = vista.findViewById<View>(R.id.lblStatus) as TextView
        val imgDocumento = vista.findViewById<View>(R.id.imgDocumento) as ImageView
        val imgStatus = vista.findViewById<View>(R.id.imgStatus) as ImageView
        val relative = vista.findViewById<View>(R.id.relative) as RelativeLayout
    }

}
