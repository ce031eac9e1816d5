/*
 * Shows a dialog for picking a color from a Firestore catalog document and writes the chosen name
 * into the given EditText. mostrarListadoColor builds and shows the dialog at once.
 * obtenerListadoColor then loads the document asynchronously and attaches an AdapterListadoColor
 * to the list when the data arrives. Taps in the list come back through onContactSelected, which
 * records the color, restyles the select button and re-marks the list. The activity,
 * btnSeleccionar, colores and adapterColor fields carry state between these steps, so
 * onContactSelected relies on the dialog and the fetch having run first.
 */
package autos.informacion_auto

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import modelo.CatColor
import modelo.ModeloColor
import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

class ListaColor : AdapterListadoColor.ColorAdapterListener {

    private lateinit var btnSeleccionar: Button
    /**
     * Parsed catalog document. It stays null until the fetch succeeds, and is also null when the
     * document does not exist. Its list items carry the isSeleccionado flags that
     * onContactSelected rewrites.
     */
    private var colores: ModeloColor? = null
    lateinit var adapterColor: AdapterListadoColor
    lateinit var color: CatColor
    lateinit var activity: Activity

    /**
     * With a null activity nothing happens. The dialog is shown before the catalog has loaded, so
     * the list starts empty and search has nothing to filter until the Firestore call returns.
     */
    fun mostrarListadoColor(activity: Activity?, txtColor: EditText) {
        if (activity != null) {
            this.activity = activity
            val dialog = Dialog(activity, android.R.style.Theme_Dialog)
            // The no-title feature has to be requested before setContentView, because Android
            // rejects window features requested after content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.layout_dialog_listado)
            val txtBuscar = dialog.findViewById(R.id.action_search) as SearchView
            // Lifts the SearchView's width cap so it can fill the dialog row.
            txtBuscar.maxWidth = Int.MAX_VALUE
            txtBuscar.queryHint = HtmlCompat.fromHtml("<font color = #000000>" + "Buscar" + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY)
            val searchEditText: EditText = txtBuscar.findViewById(com.rm.rmswitch.R.id.search_src_text)
            searchEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.titulo))
            searchEditText.setTextColor(ContextCompat.getColor(activity, R.color.titulo))

            txtBuscar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    txtBuscar.isIconified = false
                }
            })
            txtBuscar.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    Log.e("onQueryTextSubmit", "wa$query")
                    // adapterColor is only set when the fetch succeeds, so a query typed before
                    // that is ignored instead of failing on the lateinit field.
                    if (::adapterColor.isInitialized) adapterColor.filter.filter(query)
                    return false
                }

                override fun onQueryTextChange(query: String): Boolean {
                    if (::adapterColor.isInitialized) adapterColor.filter.filter(query)
                    Log.e("onQueryTextChange", "wa$query")
                    return false
                }
            })

            btnSeleccionar = dialog.findViewById(R.id.btnSeleccionar) as Button
            // The gray background marks the button as not yet usable; onContactSelected swaps it
            // once a color is tapped.
            btnSeleccionar.background = ContextCompat.getDrawable(activity, R.drawable.buttongris)
            btnSeleccionar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // color is assigned only in onContactSelected; nothing is done before.
                    if (::color.isInitialized) {
                        dialog.dismiss()
                        txtColor.setText(color.nombre)
                    }
                }
            })
            val lblCancelar = dialog.findViewById(R.id.lblCancelar) as TextView
            lblCancelar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    dialog.dismiss()
                }
            })

            val recycler = dialog.findViewById(R.id.recycler) as RecyclerView
            recycler.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

            obtenerListadoColor(activity,recycler)
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            // A transparent window background leaves only the layout's own drawing visible.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }
    }

    /**
     * Only a success listener is registered, so if the fetch fails the list simply stays empty.
     */
    private fun obtenerListadoColor(activity: Activity,recycler: RecyclerView) {

        val firestore = FirebaseFirestore.getInstance()
        val db = firestore.collection(CommonClass().getCATALOGOS())

        db.document(CommonClass().getCOLORES()).get()
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(documentSnapshot: DocumentSnapshot) {
                    colores = documentSnapshot.toObject(ModeloColor::class.java)
                    colores?.let {
                        // Handing this instance to the adapter as its listener is how
                        // onContactSelected gets called.
                        adapterColor = AdapterListadoColor(activity, it.colores, this@ListaColor)
                        recycler.adapter = adapterColor
                    }
                }
            })
    }


    /**
     * A null contact is ignored. color stays set for the life of this instance, so a later dialog
     * on the same instance can confirm it without a new tap.
     */
    override fun onContactSelected(contact: CatColor?) {
        if (contact != null) {
            color = contact
            btnSeleccionar.background = ContextCompat.getDrawable(activity, R.drawable.slidebuttomradius)

            // Only the chosen color stays marked
            colores?.let {
                for (i in it.colores.indices) {
                    // Items are matched by nombre. For items red, blue and green, a tap on blue
                    // sets the flags to false, true, false. Items that share a name are all
                    // marked.
                    it.colores[i].isSeleccionado = it.colores[i].nombre == contact.nombre
                }
            }
            adapterColor.notifyDataSetChanged()
        }
    }
}
