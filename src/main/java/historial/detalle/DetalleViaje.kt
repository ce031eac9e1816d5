/*
 * Shows the details of one trip whose id arrives as the "idViaje" intent extra. onCreate looks up
 * every view, shows a progress dialog and asks ConsultaFireBase for the trip; the callback then
 * dismisses the dialog and fills the views it captured from onCreate. These show dates, rates,
 * addresses, totals, the driver rating and the passenger name, plus a static map between the
 * origin and end points. Elapsed time comes from calcularTiempoRecorrido, measured from the trip
 * start to its end or, failing that, to its cancellation.
 */
package historial.detalle

import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.squareup.picasso.Picasso

import consulta.ConsultaFireBase

import dmax.dialog.SpotsDialog

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import modelo.Viaje

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

import utilerias.MyCallbackViaje

class DetalleViaje : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detalle_viaje)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        val idViaje = intent.getStringExtra("idViaje")
        Log.e("viaje", idViaje)
        val formatFecha = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val formatHora = SimpleDateFormat("HH:mm", Locale.getDefault())
        val lblTiempo = findViewById<TextView>(R.id.lblTiempo)
        val lblViaje = findViewById<TextView>(R.id.lblViaje)
        val lblFechaRegistro = findViewById<TextView>(R.id.lblFechaRegistro)
        val lblHora = findViewById<TextView>(R.id.lblHora)
        val lblTarifa = findViewById<TextView>(R.id.lblTarifa)
        val lblPorMin = findViewById<TextView>(R.id.lblPorMin)
        val lblPorKM = findViewById<TextView>(R.id.lblPorKM)
        val lblNomprePasajero = findViewById<TextView>(R.id.lblNomprePasajero)
        val rate = findViewById<RatingBar>(R.id.ratingBar2)

        val lblTotal2 = findViewById<TextView>(R.id.lblTotal2)
        val lblTotal = findViewById<TextView>(R.id.lblTotal)
        val lblOrigen = findViewById<TextView>(R.id.lblOrigen)
        val lblDestino = findViewById<TextView>(R.id.lblDestino)
        val lblDesde = findViewById<TextView>(R.id.lblDesde)
        val lblHasta = findViewById<TextView>(R.id.lblHasta)
        val lblKM = findViewById<TextView>(R.id.lblKM)
        val img = findViewById<ImageView>(R.id.imgMapa)
        val lblGananciaTotal = findViewById<TextView>(R.id.lblGananciaTotal)
        val imbBack = findViewById<ImageView>(R.id.imbBack)
        imbBack.setOnClickListener {
            finish()
        }

        val dialog = SpotsDialog(this)
        dialog.show()
        dialog.setMessage("Espere un momento...")
        // The query starts only when the extra is present; without an id the views keep their
        // layout contents.
        idViaje?.let {
            ConsultaFireBase().obtenerViaje(object : MyCallbackViaje {
                // Runs once the lookup answers; a null trip only dismisses the dialog and leaves
                // every label untouched.
                override fun onCallback(viaje: Viaje?): Viaje? {
                    dialog.dismiss()
                    if (viaje != null) {
                        // The end time takes precedence over the cancellation time; with neither,
                        // or with no start time, lblTiempo keeps its layout text.
                        if (viaje.inicioViaje != null) {
                            if (viaje.finViaje != null) {
                                Log.e("viaje", "fin viaje");
                                calcularTiempoRecorrido(viaje.finViaje!!, viaje.inicioViaje!!, lblTiempo);
                            } else {
                                if (viaje.horaCancelacion != null) {
                                    Log.e("viaje", "cancelado");
                                    calcularTiempoRecorrido(
                                        viaje.horaCancelacion!!,
                                        viaje.inicioViaje!!,
                                        lblTiempo
                                    )
                                } else {
                                    Log.e("viaje", "el usuario no inicio el viaje");
                                }
                            }
                        }

                        Log.e("wawawawa", viaje.tarifa_minuto.toString())
                        // "#.##" prints at most two decimals and drops trailing zeros, so 125.456
                        // shows as "125.46" and 80.0 as "80".
                        val df = DecimalFormat("#.##")
                        lblViaje.text = "Viaje ". plus (idViaje)
                        // The date and the hour labels both come from the registration timestamp,
                        // formatted with the device's default locale.
                        lblFechaRegistro.text = formatFecha.format(viaje.fecha_registro)
                        lblHora.text = formatHora.format(viaje.fecha_registro)
                        lblTarifa.text = viaje.base.toString()
                        lblPorMin.text = "$ " + viaje.tarifa_minuto.toString() + " por min."
                        lblPorKM.text = "$ " + viaje.tarifa_km.toString() + " por km"
                        lblDesde.text = viaje.ubicacionPasajero
                        lblHasta.text = viaje.destinoPasajero
                        lblOrigen.text = viaje.ubicacionCalle
                        lblDestino.text = viaje.destinoCalle

                        // The same total is written to two labels.
                        lblTotal2.text = "$" + df.format(viaje.total)
                        lblTotal.text = "$" + df.format(viaje.total)
                        lblKM.text = "~ " + viaje.km_estimado

                        lblGananciaTotal.text = "$" + df.format(viaje.totalGanancia)
                        rate.rating = viaje.ratingConductor.toFloat()
                        // Makes the bar display-only so the stored driver rating can't be changed
                        // from this screen.
                        rate.setIsIndicator(true)
                        // Index 2 is the filled-star layer of a standard RatingBar layer list;
                        // only that layer is tinted, so the empty stars keep their colour.
                        val stars = rate.progressDrawable as LayerDrawable
                        stars.getDrawable(2)
                            .setColorFilter(
                                ContextCompat.getColor(
                                    applicationContext,
                                    R.color.colorZounyAzul
                                ), PorterDuff.Mode.SRC_ATOP
                            )
                        viaje.infoPasajero?.let {
                            // If the map has no "nombre" entry, the label shows the text "null".
                            lblNomprePasajero.text = it["nombre"].toString()
                        }
                        // The map is drawn only when an end coordinate exists, and the origin
                        // coordinates must then be non-null or the !! throws.
                        val coordenadaFinViaje = viaje.coordenadaFinViaje
                        if (coordenadaFinViaje != null) {
                            val latitud1 =
                                viaje.coordenadasOrigenPasajero!!.latitude
                            val longitud1 =
                                viaje.coordenadasOrigenPasajero!!.longitude
                            val latitud2 = coordenadaFinViaje.latitude
                            val longitud2 =
                                coordenadaFinViaje.longitude
                            // The plain average of the two points centres the map, e.g. latitudes
                            // 19.40 and 19.44 give 19.42.
                            var latitudMedia =
                                ((latitud1.plus(latitud2)) / 2)
                            var longitudMedia =
                                ((longitud1.plus(longitud2)) / 2)

                            // Picasso fetches the Google Static Maps image in the background and
                            // sets it on img. %7C is the URL-encoded "|" that separates each
                            // marker's icon from its coordinates, so there is one marker at the
                            // origin and one at the end.
                            Picasso.get()
                                .load(
                                    "https://maps.googleapis.com/maps/api/staticmap?" +
                                            "size=800x400" +
                                            "&center=$latitudMedia,$longitudMedia" +
                                            "&markers=icon:https://pins.example/marcadores/pin_2.png%7C" + latitud1 + "," + longitud1 +
                                            "&markers=icon:https://pins.example/marcadores/pin_1.png%7C" + latitud2 + "," + longitud2 +
                                            "&key=" + CommonClass().getKEY_DIBUJAR_RUTA()
                                )
                                .into(img)
                        }
                    }
                    // The interface needs a Viaje? return value, and this callback always gives
                    // null.
                    return null
                }
            }, idViaje)
        }
    }

    /**
     * Splits the gap between the two dates into hours, minutes and seconds and writes them as
     * "h:m:s" with no zero padding. For example, 3,725,000 ms becomes 3725 s, then 62 min and 1 h,
     * which reduces to "1:2:5".
     */
    fun calcularTiempoRecorrido(fin: Date, inicioViaje: Date, lblTiempo: TextView) {
        // Obtener la diferencia en milisegundos
        var diferenciaMillis: Long = fin.time - inicioViaje.time

        // Calcular segundos, minutos y horas
        var segundos = diferenciaMillis / 1000
        // Integer division truncates, so leftover milliseconds and seconds are dropped rather than
        // rounded.
        var minutos = segundos / 60
        // Hours are never reduced modulo 24, so a 26-hour gap shows as "26:…".
        var horas = minutos / 60


        // Ajustar los minutos y segundos restantes
        minutos %= 60
        // Only minutes and seconds are reduced to their remainders. If fin is earlier than
        // inicioViaje, every part comes out negative.
        segundos %= 60

        // Calcular los días
        var dias: Long = horas / 24



        // Mostrar el resultado
        lblTiempo.text = "$horas:$minutos:$segundos"


    }
}
