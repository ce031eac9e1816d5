/*
 * Shows a frequently asked questions screen. On creation it opens a loading dialog and reads one
 * catalog document from Firestore. Each question and answer pair becomes a ModeloPregunta that
 * holds a single ModeloRespuesta, and the list goes to AdapterPreguntas. The recycler view gets
 * its adapter only in the completion listener. A back button finishes the activity, and a chat
 * button opens a preset message in the com.whatsapp app or, when Utilerias reports it missing,
 * calls abrirplayStore with that package name.
 */
package taldalio

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.firestore.FirebaseFirestore

import dmax.dialog.SpotsDialog

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.net.URLEncoder
import java.util.ArrayList

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

import utilerias.Utilerias

class PreguntasFrecuentes : AppCompatActivity() {

    private val listaPreguntas: ArrayList<ModeloPregunta> = ArrayList()

    private  var adapterPreguntas: AdapterPreguntas? = null

    /**
     * Reassigned for every question in obtenerlistadoIndice, so each ModeloPregunta keeps its own
     * list.
     */
    private lateinit var  arrDescripciones: java.util.ArrayList<ModeloRespuesta>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_taldalio)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)

        findViewById<View>(R.id.imbBack).setOnClickListener {
            finish()
        }

        // Sets the default font for views inflated through ViewPump-wrapped contexts;
        // attachBaseContext below supplies that wrapping.
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("font/nunito-light.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )

        findViewById<View>(R.id.imgWhats).setOnClickListener {

            if (Utilerias().isPackageExisted(
                    "com.whatsapp",
                    applicationContext
                )
            ) {
                val packageManager = applicationContext.packageManager
                val i = Intent(Intent.ACTION_VIEW)
                try {
                    // The message text is URL-encoded as UTF-8 before it is appended as the text
                    // query parameter.
                    val url =
                        "https://api.whatsapp.com/send?phone=+5215550000000&text=" + URLEncoder.encode(
                            "hola",
                            "UTF-8"
                        )
                    i.setPackage("com.whatsapp")
                    i.data = Uri.parse(url)
                    // resolveActivity returns null when no installed activity handles the intent,
                    // so startActivity is skipped instead of throwing.
                    if (i.resolveActivity(packageManager) != null) {
                        startActivity(i)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                Utilerias().abrirplayStore(this, "com.whatsapp")
            }
        }


        obtenerlistadoIndice(recyclerView)

    }

    private fun obtenerlistadoIndice(recyclerView: RecyclerView) {
        val dialog: AlertDialog = SpotsDialog(this)
        dialog.show()
        dialog.setMessage("Espere un momento...")



        FirebaseFirestore.getInstance().collection(CommonClass().CATALOGOS)
            .document(CommonClass().PREGUNTAS_CONDUCTOR) .get().addOnSuccessListener { i ->
            i.toObject(PreguntaIndice::class.java)?.let { preguntaConductor ->

                preguntaConductor.preguntas?.let {preguntas ->

                    for (k in 0..preguntas.size-1){


                        // A fresh list for each question is needed, because one shared list would
                        // put every answer under every group. With three questions this gives
                        // three groups, each with exactly one child.
                        arrDescripciones = ArrayList()
                        arrDescripciones.add(ModeloRespuesta("", preguntas.get(k).respuesta))

                        // "iOS" is only the group title; the question text goes into pregunta,
                        // which is what gets displayed.
                        listaPreguntas.add(ModeloPregunta("iOS", arrDescripciones,  preguntas.get(k).pregunta ))
                    }

                }

            }
        } .addOnCompleteListener {
            // The completion listener runs after success or failure, so the loading dialog is
            // always dismissed; if the read fails, the adapter receives an empty list.
            adapterPreguntas = AdapterPreguntas(this@PreguntasFrecuentes, listaPreguntas)
            recyclerView.adapter = adapterPreguntas
            dialog.dismiss()
        }
    }


    /**
     * Wrapping the base context lets ViewPump intercept inflation and apply the Calligraphy font
     * settings.
     */
    protected override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
        }
    }


}
