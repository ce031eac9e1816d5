/*
 * Builds a two-level scrolling list of trips grouped under date headers, with the sectioned
 * adapter base class calling the create and bind methods here for each header and each trip row.
 * Headers show only the header's fecha. Each trip row is filled from one Viaje: street labels, a
 * status-dependent label and rating bar, a static map image centred between origin and
 * destination, and the formatted total. Taps on the row's card are forwarded to the listener given
 * in the constructor.
 */
package historial.listado_historial

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.intrusoft.sectionedrecyclerview.SectionRecyclerViewAdapter
import com.squareup.picasso.Picasso
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder

import java.text.DecimalFormat

import modelo.Viaje

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

/**
 * Lists trips under date section headers. A card tap is reported to listener with the section position,
 * child position and trip status.
 */
class AdapterSectionRecycler (var context: Context,
                          sectionHeaderItemList: List<SectionHeader>?, private val listener: ViajeSeleccionado)
    : SectionRecyclerViewAdapter<SectionHeader, Viaje, SectionViewHolder, ChildViewHolder>(context,sectionHeaderItemList) {

    /**
     * Header rows inflate section_item without attaching it to the parent, because the
     * RecyclerView attaches the returned view itself.
     */
    override fun onCreateSectionViewHolder(sectionViewGroup: ViewGroup, viewType: Int): SectionViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.section_item, sectionViewGroup, false)
        return SectionViewHolder(view)
    }

    /**
     * Trip rows use item_layout wrapped in the library's generic ChildViewHolder, so every view in
     * the row is looked up by id on each bind.
     */
    override fun onCreateChildViewHolder(childViewGroup: ViewGroup, viewType: Int): ChildViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_layout, childViewGroup, false)
        return ChildViewHolder(view)
    }

    override fun onBindSectionViewHolder(
        sectionViewHolder: SectionViewHolder,
        sectionPosition: Int,
        sectionHeader: SectionHeader
    ) {
        sectionViewHolder.name.text = sectionHeader.fecha
    }

    override fun onBindChildViewHolder(
        childViewHolder: ChildViewHolder,
        sectionPosition: Int,
        childPosition: Int,
        viaje: Viaje
    ) {
        // Each label is looked up and written only when its source field is non-null; otherwise
        // the row keeps whatever text the view already holds.
        lateinit var lblOrigen: TextView
        lateinit var lblDestino: TextView
        val formatter = DecimalFormat("#.00")
        //Precarga de domicilios
        if (viaje.ubicacionPasajero != null) {
            lblOrigen = childViewHolder.itemView.findViewById(R.id.lblOrigen)
            lblOrigen.setText(viaje.ubicacionCalle)
        }
        if (viaje.destinoCalle != null) {
            lblDestino = childViewHolder.itemView.findViewById(R.id.lblDestino)
            lblDestino.setText(viaje.destinoCalle)
        }

        //Validacion de viaje cancelado
        if (viaje.status.equals("Cancelado", ignoreCase = true)) {
            childViewHolder.itemView.findViewById<RatingBar>(R.id.ratingBar).visibility = View.INVISIBLE
            val lblCancelado = childViewHolder.itemView.
                findViewById(R.id.lblCancelado) as TextView
            lblCancelado.visibility = View.VISIBLE
            lblCancelado.text = "Cancelado"
        } else if (viaje.status.equals("Fin Viaje", ignoreCase = true)) {
            val lblCancelado = childViewHolder.itemView.
                findViewById(R.id.lblCancelado) as TextView
            lblCancelado.visibility = View.GONE
            val lblTotal = childViewHolder.itemView.
            findViewById<TextView>(R.id.lblTotal)
            lblTotal.setTextColor(ContextCompat.getColor(context, R.color.titulo))
        } else {
            val lblCancelado = childViewHolder.itemView.
                findViewById(R.id.lblCancelado) as TextView
            lblCancelado.visibility = View.VISIBLE
            lblCancelado.text =  viaje.status
            childViewHolder.itemView.findViewById<RatingBar>(R.id.ratingBar).visibility = View.INVISIBLE
        }


        val lblTotal: TextView = childViewHolder.itemView.findViewById(R.id.lblTotal)
        val imgMapa: ImageView = childViewHolder.itemView.findViewById(R.id.imgMapa)
        val cv: CardView = childViewHolder.itemView.findViewById(R.id.cardView)

        //Creando la ruta, se muestran almacenados dos puntos de google (origen y destino)
        val lat = (viaje.coordenadasOrigenPasajero.latitude +
                viaje.coordenadasDestinoPasajero.latitude) / 2.0
        val lon = (viaje.coordenadasOrigenPasajero.longitude +
                viaje.coordenadasDestinoPasajero.longitude) / 2.0
        // The request asks for an 800x400 image with one marker at the origin and one at the
        // destination. Each marker's icon is separated from its coordinates by an encoded pipe
        // (%7C).
        val urlMapa = ("https://maps.googleapis.com/maps/api/staticmap" +
                "?" + "size=800x400" + "&" + "center=" + lat + "," + lon
                + "&" + "markers=icon:https://pins.example/markers/pin_2.png%7C" +
                viaje.coordenadasOrigenPasajero.latitude
                + "," + viaje.coordenadasOrigenPasajero.longitude
                + "&" + "markers=icon:https://pins.example/markers/pin_1.png%7C" +
                viaje.coordenadasDestinoPasajero.latitude
                + "," + viaje.coordenadasDestinoPasajero.longitude + "&key=" +
                CommonClass().KEY_DIBUJAR_RUTA)

        // Picasso loads the image asynchronously into imgMapa, so the bind returns before the map
        // appears.
        Picasso.get().load(urlMapa)
            .into(imgMapa)
        // Only finished trips make the rating visible again. The bar shows ratingConductor as a
        // read-only indicator, and the third layer (index 2) of its star drawable is tinted with
        // colorZounyAzul.
        if (viaje.status.equals("Fin Viaje", ignoreCase = true)) {
            childViewHolder.itemView.findViewById<RatingBar>(R.id.ratingBar).visibility = View.VISIBLE
            childViewHolder.itemView.findViewById<RatingBar>(R.id.ratingBar).rating = viaje.ratingConductor.toFloat()
            childViewHolder.itemView.findViewById<RatingBar>(R.id.ratingBar).setIsIndicator(true)
            val stars: LayerDrawable = childViewHolder.itemView.findViewById<RatingBar>(R.id.ratingBar).progressDrawable as LayerDrawable
            stars.getDrawable(2).setColorFilter(ContextCompat.getColor(context, R.color.colorZounyAzul), PorterDuff.Mode.SRC_ATOP)
        }

        //Precarga de precios
        lblTotal.setText("$" + formatter.format(viaje.total))


        //Declaracion de CardView/Itemview
        cv.setOnClickListener(View.OnClickListener() {
            // The positions and status passed to the listener are the ones captured during this
            // bind call.
            listener.viajeSeleccionado(sectionPosition, childPosition, viaje.status)
        })
    }
}
