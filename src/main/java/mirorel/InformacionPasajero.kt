/*
 * Fills one Rider's name and profile photo into three trip-stage panels: pickup, start of trip and
 * end of trip. Each panel is searched for its own view ids, so each layout must contain them.
 * Picasso loads the rider's photo into all three images, or a bundled placeholder when the rider
 * has no photo.
 */
package mirorel

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.squareup.picasso.Picasso

import modelo.Rider

import mx.honeymustard.appzounydriver.R

class InformacionPasajero {

    /**
     * The panels must be passed in the order pickup, start, end. If an id is missing from its
     * panel, findViewById returns null and the assignments below fail.
     */
    fun colocarInformacionPasajero(relativeRecoger: RelativeLayout, rider: Rider, relativeIniciarViaje: RelativeLayout, relativeFinViaje: RelativeLayout) {

        //En el relative layout salir a recoger
        val imageViewSalirP = relativeRecoger.findViewById<ImageView>(R.id.imgFotoPerfilPasajero)
        val textViewNombreP = relativeRecoger.findViewById<TextView>(R.id.lblNomprePasajero)

        //En el relative layout iniciar viaje
        val imageViewIniciarP = relativeIniciarViaje.findViewById<ImageView>(R.id.imgPerfil3)
        val textViewNombreIniciar = relativeIniciarViaje.findViewById<TextView>(R.id.lblNombreCliente3)

        //En el relative layout fin del viaje
        val imageViewFinalizarP = relativeFinViaje.findViewById<ImageView>(R.id.imgPerfil)
        val textViewNombreFinalizar = relativeFinViaje.findViewById<TextView>(R.id.lblNombreCliente)

        textViewNombreP.text = rider.nombre
        textViewNombreIniciar.text = rider.nombre
        textViewNombreFinalizar.text = rider.nombre

        // Only a null photo selects the placeholder. Picasso loads asynchronously, so the images
        // may appear after this method returns.
        if (rider.foto_perfil != null) {
            //cargo la foto de perfil
            Picasso.get().load(rider.foto_perfil).into(imageViewSalirP)
            Picasso.get().load(rider.foto_perfil).into(imageViewIniciarP)
            Picasso.get().load(rider.foto_perfil).into(imageViewFinalizarP)
        } else {
            Picasso.get().load(R.drawable.pic).into(imageViewSalirP)
            Picasso.get().load(R.drawable.pic).into(imageViewIniciarP)
            Picasso.get().load(R.drawable.pic).into(imageViewFinalizarP)
        }


    }


}
