/*
 * Shows one week of a driver's earnings as a seven-bar chart, plus a trip list for whichever day
 * is tapped. A CodigoApp event with codigo 12 starts a Firestore read of one weekly earnings
 * document under the signed-in user. That document's "dias" map is cached in a field and turned
 * into bars. A bar tap restores the previous bar's colour, whitens the tapped bar and rebuilds the
 * recycler from the same cached map. EventBus registration happens in onCreate and onResume and is
 * removed in onDestroy.
 */
package ganancias

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

import ganancias.filtro.FiltroSemana

import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap

import me.ithebk.barchart.BarChart
import me.ithebk.barchart.BarChartModel

import modelo.CodigoApp

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class Ganancias : AppCompatActivity() {
    private lateinit var lblTotalGanancia: TextView
    private lateinit var lblSelecciona: TextView
    private lateinit var recyclerViajes: RecyclerView
    private lateinit var barChartVertical: BarChart
    private lateinit var lblMensaje: TextView
    /**
     * Zero-based chart index of the highlighted bar. -1 means nothing is highlighted yet, so a tap
     * has no earlier bar to restore.
     */
    private var tag = -1

    /**
     * Day map of the last loaded week, keyed "1" to "7". It stays null until a week loads, so taps
     * before then fill no list.
     */
    private var dias: HashMap<String, Any>? = null
    private var adapter: AdapterGananciasFooter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ganancias)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        // EventBus throws if the same subscriber registers twice, and onResume registers too, so
        // both places check first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        lblMensaje = findViewById(R.id.lblMensaje)
        lblSelecciona = findViewById(R.id.lblSelecciona)
        lblTotalGanancia = findViewById(R.id.lblTotalGanancia)
        recyclerViajes = findViewById(R.id.recyclerViajes)
        recyclerViajes.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        barChartVertical = findViewById(R.id.bar_chart_vertical)

        lblSelecciona.setOnClickListener {
            startActivity(Intent(applicationContext, FiltroSemana::class.java))
        }
        findViewById<ImageView>(R.id.imbBack).setOnClickListener {
            finish()
        }
        // Replaces the previously selected bar, highlights the tapped one and loads that day's trips
        barChartVertical.setOnBarClickListener { model ->
            if(tag != -1){
                // updateBar takes a whole model, so the earlier bar is rebuilt with its own value,
                // text and tag but the default colour.
                val anterior = BarChartModel()
                anterior.barValue = barChartVertical.getBar(tag).barValue
                anterior.barColor = ContextCompat.getColor(applicationContext, R.color.barrablanca)
                anterior.barTag = barChartVertical.getBar(tag).barTag
                anterior.barText = barChartVertical.getBar(tag).barText

                barChartVertical.updateBar(tag, anterior)
                // Bar tags run 0 to 6, so a tap on tag 2 sets tag to 2 and later asks for day key
                // "3".
                tag = Integer.parseInt(model.barTag.toString())
            }else{
                tag = Integer.parseInt(model.barTag.toString())
            }

            val selec = BarChartModel()
            selec.barValue = model.barValue
            selec.barColor = Color.WHITE
            selec.barTag = model.barTag
            selec.barText = model.barText
            barChartVertical.updateBar(Integer.parseInt(model.barTag.toString()), selec)

            obtenerViajesDelDia(tag + 1)
        }
    }

    /**
     * index is the one-based day key. If the key is absent, the list keeps its previous state
     * while the message label is hidden. The casts assume nested maps and throw if the stored
     * shape differs.
     */
    private fun obtenerViajesDelDia(index: Int){
        lblMensaje.visibility = View.GONE
        dias?.let {
            it[index.toString()]?.let { d ->
                d as HashMap<String, Any>
                val vi = d["viajes"]
                vi as HashMap<String, Any>
                val total = d["total"]

                val viajes = ArrayList<GananciaViaje>()

                for (obj in vi.entries){
                    var v = obj.value
                    v as HashMap<String, Any>
                    val viaje = GananciaViaje()
                    viaje.destino = v["destino"] as String
                    viaje.id = v["id"] as String
                    // Going through toString accepts the number whether Firestore returned it as a
                    // Long or a Double.
                    viaje.ganancia = v["totalGanancia"].toString().toDouble()
                    viajes.add(viaje)
                }

                // A new adapter is built on every tap, and it receives the day's total alongside
                // the trips.
                adapter = AdapterGananciasFooter(viajes, total.toString().toDouble())
                recyclerViajes.adapter = adapter
                recyclerViajes.visibility = View.VISIBLE
            }
        }
    }

    @Subscribe
    fun onEvent(event: CodigoApp){
        // Only code 12 is handled. The chart is cleared and the message shown right away, before
        // the asynchronous read adds the new bars. With no signed-in user, the chart simply stays
        // empty.
        if(event.codigo == 12){
            val user = FirebaseAuth.getInstance().currentUser
            if(user != null){
                obtenerGanancia(event.idGanancia, user)
            }
            barChartVertical.clearAll()
            recyclerViajes.visibility = View.GONE
            lblMensaje.visibility = View.VISIBLE
        }
    }

    private fun obtenerGanancia(id: String, user: FirebaseUser){
        val common = CommonClass()
        FirebaseFirestore.getInstance()
            .collection(common.CONDUCTORES)
            .document(user.uid)
            .collection("GananciaSemanal")
            .document(id)
            .get()
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot>{
                override fun onSuccess(snap: DocumentSnapshot) {
                    val gananciaSemanal = snap.toObject(GananciaSemanal::class.java)
                    if(gananciaSemanal != null){
                        // Two fixed decimals, so 12.5 prints as "12.50". A value below one loses
                        // its leading zero, so 0.5 prints as ".50".
                        val decimalFormat = DecimalFormat("#.00")
                        val dateFormat = SimpleDateFormat("dd/MM/yyyy")
                        // Currency symbol and grouping follow the device's default locale.
                        val f = NumberFormat.getCurrencyInstance()
                        lblTotalGanancia.text = f.format(gananciaSemanal.totalGanancia)
                        lblSelecciona.text = "${dateFormat.format(gananciaSemanal.fechaInicio)} - ${dateFormat.format(gananciaSemanal.fechaFin)}"

                        gananciaSemanal.ganancias?.let { ganancias ->
                            dias = ganancias["dias"] as HashMap<String, Any>
                            dias?.let { dias ->
                                for (i in 1..7) {
                                    val bar = BarChartModel()
                                    dias[i.toString()]?.let {
                                        it as HashMap<String, Any>
                                        // For example, a total of 450 against a weekly maximum of
                                        // 900 gives a bar value of 50, and the fraction is
                                        // truncated by toInt.
                                        val total = it["total"]
                                        bar.barText = "$${decimalFormat.format(total.toString().toDouble())}"
                                        // Bar height as a percentage of the week's maximum
                                        bar.barValue = total.toString().toDouble().times(100).div(gananciaSemanal.maximaGananciaSemanalDescontada).toInt()
                                    } ?: kotlin.run {
                                        bar.barText = ""
                                        bar.barValue = 0
                                    }
                                    bar.barColor = ContextCompat.getColor(applicationContext, R.color.barrablanca)
                                    // Bar tag i - 1 keeps tags equal to chart positions 0 to 6,
                                    // which getBar and updateBar index by.
                                    bar.barTag = i -1
                                    barChartVertical.addBar(bar)
                                }
                            }
                        }
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        // Unregistering before super.onDestroy stops events from reaching views that are being
        // torn down.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
