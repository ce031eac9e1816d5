/*
 * Shows a summary of one trip and lets the user store a star rating and comments on that trip's
 * Firestore document. onCreate reads the "nombre", "imagen" and "documentoViajePasajero" extras,
 * fills the header and today's date, then calls obtenerInfoViaje, which keeps the total, earnings,
 * origin and destination labels in step with the document. The save button calls registraRating,
 * which writes both fields and then closes the screen. The listener registration is kept in a
 * field so that onDestroy can stop it.
 */
package bridevio

import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.squareup.picasso.Picasso

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import modelo.Viaje

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

class CalificaCliente : AppCompatActivity() {

    /**
     * Set by obtenerInfoViaje and stays null when no trip id extra arrives; onDestroy removes it
     * so that snapshots stop reaching the labels.
     */
    var listenerRegistration: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_califica_cliente)

        val lblNombreRider = findViewById<TextView>(R.id.lblNombreCliente)
        lblNombreRider.text = intent.getStringExtra("nombre")
        val btnRiderRating = findViewById<Button>(R.id.btnGuardarRating)
        val imgRider = findViewById<ImageView>(R.id.imgPerfilCliente)

        val txtComentarios = findViewById<EditText>(R.id.txtComentarios)

        val lblFecha = findViewById<TextView>(R.id.lblFecha)
        val lblTotal = findViewById<TextView>(R.id.lblTotal)

        val lblOrigen = findViewById<TextView>(R.id.lblOrigen)
        val lblDestino = findViewById<TextView>(R.id.lblDestino)

        val lblGanancia = findViewById<TextView>(R.id.lblTotalGanancia)
        val ratingBar = findViewById<RatingBar>(R.id.rating)
        // Starts at five stars, so saving without touching the bar stores 5.0.
        ratingBar.rating = 5.0f

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        // The cast throws ClassCastException if the bar's progress drawable is not a
        // LayerDrawable. Only the layer at index 2 is tinted.
        val stars: LayerDrawable = ratingBar.progressDrawable as LayerDrawable
        stars.getDrawable(2).setColorFilter(ContextCompat.getColor(
            applicationContext, R.color.colorZounyAzul), PorterDuff.Mode.SRC_ATOP)

        val dateMonth: String
        // Pattern "M" gives the month number without padding, such as "3" for March. The when
        // below maps it to a fixed Spanish name instead of relying on the locale.
        val sdf = SimpleDateFormat("M", Locale.getDefault())
        val currentMonthDate = Date()
        val result = sdf.format(currentMonthDate)

        // Gives a two-digit day, a comma and the year, so day 7 appears as "07," followed by the
        // year after the month name.
        val sdfDay = SimpleDateFormat("dd,yyyy", Locale.getDefault())
        val resultDay = sdfDay.format(currentMonthDate)

        when (result.toInt()) {
            1 -> { dateMonth = "Enero" }
            2 -> { dateMonth = "Febrero" }
            3 -> { dateMonth = "Marzo" }
            4 -> { dateMonth = "Abril" }
            5 -> { dateMonth = "Mayo" }
            6 -> { dateMonth = "Junio" }
            7 -> { dateMonth = "Julio" }
            8 -> { dateMonth = "Agosto" }
            9 -> { dateMonth = "Septiembre" }
            10 -> { dateMonth = "Octubre" }
            11 -> { dateMonth = "Noviembre" }
            12 -> { dateMonth = "Diciembre" }
            else -> {
                // Reached only if the parsed month falls outside 1–12.
                dateMonth = "N/A"
            }
        }

        lblFecha.text = "$dateMonth $resultDay"

        val idDocumento = intent.getStringExtra("documentoViajePasajero")

        // Without a trip id, no listener starts and the labels keep their layout text.
        if (idDocumento != null){
            obtenerInfoViaje(idDocumento, lblTotal, lblOrigen, lblDestino, lblGanancia)
        }

        //button return
        val imbBack = findViewById<View>(R.id.imbBack)
        imbBack.setOnClickListener { this@CalificaCliente.finish() }

        // The profile image is loaded only when the "imagen" extra is present.
        if (intent.getStringExtra("imagen") != null){
            Picasso.get()
                .load(intent.getStringExtra("imagen"))
                .into(imgRider)
        }

        // ****************************** On click listeners for the button that will finish this activity **************************************
        btnRiderRating.setOnClickListener {
            // When there is no trip id, tapping save does nothing and the screen stays open.
            if (idDocumento != null){
                registraRating(ratingBar.rating, txtComentarios.text.toString(), idDocumento)
            }
        }
    }

    /**
     * Both fields go in one batch, so Firestore applies them together or not at all. The
     * completion listener finishes the activity whether the commit succeeded or failed.
     */
    private fun registraRating(rating: Float, comentarios: String, idDocumento: String){
        val db = FirebaseFirestore.getInstance()
        val batch = db.batch()
        val viajeRef = db.collection(CommonClass().VIAJES).document(idDocumento)
        batch.update(viajeRef, "comentariosAlPasajero", comentarios)
        batch.update(viajeRef, "ratingCliente", rating)
        batch.commit().addOnCompleteListener {
            finish()
        }
    }

    /**
     * Attaches a snapshot listener to the trip document, so each change to the document re-renders
     * the four labels while the screen is open. The registration is kept for onDestroy.
     */
    private fun obtenerInfoViaje(idDocumento: String,lblTotal: TextView,lblOrigen: TextView,
                                 lblDestino: TextView, lblGanancia: TextView){
        val docRef = FirebaseFirestore.getInstance().collection(CommonClass().VIAJES).document(idDocumento)
        listenerRegistration = docRef.addSnapshotListener(object : EventListener<DocumentSnapshot> {
            override fun onEvent(
                snapshot: DocumentSnapshot?,
                e: FirebaseFirestoreException?
            ) {
                // On a listen error, the exception is logged and the labels keep their last
                // values.
                if (e != null) {
                    Log.e("", "Listen failed!", e)
                    return
                }

                if (snapshot != null){
                    val viaje = snapshot.toObject(Viaje::class.java)
                    // "#.00" always prints two decimals: 12.5 becomes "12.50", and 0.75 becomes
                    // ".75" with no leading zero.
                    val df = DecimalFormat("#.00")
                    if (viaje != null){
                        // A total of exactly 0.0 is treated as not yet computed and shows a
                        // placeholder.
                        if (viaje.total == 0.0){
                            lblTotal.text = "Calculando..."
                        }else{
                            // The first $ is a literal and the second opens the template, giving
                            // for example "Total $12.50".
                            lblTotal.text = "Total $${df.format(viaje.total)}"
                        }

                        if (viaje.totalGanancia == 0.0){
                            lblGanancia.text = "Calculando..."
                        }else{
                            lblGanancia.text = "Total Ganancia $${df.format(viaje.totalGanancia)}"
                        }

                        lblDestino.text = viaje.destinoCalle
                        lblOrigen.text = viaje.ubicacionCalle
                    }
                }
            }

        })
    }

    // cuando se cierra la activity se se termina la escucha al documento
    override fun onDestroy() {
        // Removing the listener here stops further snapshot callbacks from updating this activity
        // after it is destroyed.
        listenerRegistration?.remove()
        super.onDestroy()
    }

}
