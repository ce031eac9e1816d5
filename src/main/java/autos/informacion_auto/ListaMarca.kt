/*
 * Lets the user pick a brand from a Firestore catalog document, copying its name into one EditText
 * and clearing another. obtenerListado fetches the document first and then builds an
 * AdapterListadoMarca. Only on success with a non-null brand list does it call mostrarListado to
 * show the dialog, so nothing appears if the fetch fails or the list is missing. Taps in the list
 * come back through onContactSelected, which stores the brand, restyles the select button and
 * re-marks the items by id. The marcalista, adapter, btnSeleccionar and marca fields carry state
 * from the fetch to the dialog and on to the callback.
 */
package autos.informacion_auto

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import modelo.ListaMarcas
import modelo.Marca
import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

/**
 * applicationContext feeds the adapter and the button drawables, while informacionVehiculo is the
 * context the dialog and its layout manager are built on.
 */
class ListaMarca(
    val applicationContext: Context,
    private val informacionVehiculo: InformacionVehiculo
) : AdapterListadoMarca.ContactsAdapterListener {

    private lateinit var btnSeleccionar: Button
    /**
     * Parsed brand catalog. Its marca list is the adapter's data and holds the isSeleccionado
     * flags.
     */
    private var marcalista: Marca? = null
    private var arrMarcas: java.util.ArrayList<ListaMarcas>? = null
    lateinit var adapter: AdapterListadoMarca
    lateinit var marca: ListaMarcas
    private lateinit var recycler: RecyclerView


    /**
     * Each call starts a new fetch. On success it replaces the adapter field and opens a new
     * dialog.
     */
    fun obtenerListado(txtMarca: EditText, txtModelo: EditText) {
        arrMarcas = arrayListOf()
        val firestore = FirebaseFirestore.getInstance()
        val db = firestore.collection(CommonClass().getCATALOGOS())
        db.document(CommonClass().getMARCAS()).get()
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(documentSnapshot: DocumentSnapshot) {
                    // toObject gives null when the document does not exist; the also block below
                    // is then skipped and no dialog is shown.
                    marcalista = documentSnapshot.toObject(Marca::class.java)

                    marcalista?.marca?.also {
                        // Passing this instance as the listener is what routes list taps to
                        // onContactSelected.
                        adapter = AdapterListadoMarca(applicationContext, it, this@ListaMarca)
                        mostrarListado(informacionVehiculo, adapter, txtMarca, txtModelo)

                    }
                }
            })
    }








    private fun mostrarListado(
        informacionVehiculo: InformacionVehiculo?,
        adapter: AdapterListadoMarca,
        txtMarca: EditText,
        txtModelo: EditText
    ) {

        if (informacionVehiculo != null) {
            val dialog = Dialog(informacionVehiculo, android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.layout_dialog_listado)
            val txtBuscar = dialog.findViewById(R.id.action_search) as SearchView
            recycler = dialog.findViewById(R.id.recycler) as RecyclerView
            recycler.layoutManager =
                LinearLayoutManager(informacionVehiculo, RecyclerView.VERTICAL, false)
            // Unlike the color list, the adapter is attached right away because the data has
            // already loaded.
            recycler.adapter = adapter

            txtBuscar.maxWidth = Int.MAX_VALUE
            txtBuscar.queryHint = HtmlCompat.fromHtml(
                "<font color = #000000>" + "Buscar" + "</font>",
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
            val searchEditText: EditText =
                txtBuscar.findViewById(com.rm.rmswitch.R.id.search_src_text)
            searchEditText.setHintTextColor(
                ContextCompat.getColor(
                    informacionVehiculo,
                    R.color.titulo
                )
            )
            searchEditText.setTextColor(
                ContextCompat.getColor(
                    informacionVehiculo,
                    R.color.titulo
                )
            )
            txtBuscar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    txtBuscar.isIconified = false
                }
            })
            txtBuscar.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {

                    Log.e("onQueryTextSubmit", "wa$query")
                    // This reads the adapter field, which obtenerListado set to the same object
                    // passed in, so filtering acts on the list that is shown.
                    this@ListaMarca.adapter.filter.filter(query)
                    return false
                }

                override fun onQueryTextChange(query: String): Boolean {
                    this@ListaMarca.adapter.filter.filter(query)
                    Log.e("onQueryTextChange", "wa$query")

                    return false
                }
            })
            btnSeleccionar = dialog.findViewById(R.id.btnSeleccionar) as Button
            // The button stays gray until a brand is tapped; onContactSelected then swaps the
            // drawable.
            btnSeleccionar.background = ContextCompat.getDrawable(informacionVehiculo, R.drawable.buttongris)
            btnSeleccionar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // marca is assigned only in onContactSelected; nothing is done before.
                    if (::marca.isInitialized) {
                        dialog.dismiss()
                        txtMarca.setText(marca.nombre_marca)
                        // The model field is emptied on every confirmed brand choice, so a model
                        // entered under an earlier brand is not kept.
                        txtModelo.setText("")
                    }
                }
            })
            val lblCancelar = dialog.findViewById<View>(R.id.lblCancelar)
            lblCancelar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    dialog.dismiss()
                }
            })
            // Keeps the soft keyboard hidden when the dialog opens. The window fills the screen
            // width, and its height wraps the content.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            dialog.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }

    }

    override fun onContactSelected(contact: ListaMarcas?) {
        Log.e("aaaaauuu",contact?.nombre_marca.toString())
        if (contact != null) {
            // A null contact keeps any earlier marca. That value lasts for the life of the
            // instance, so a later dialog can confirm it without a new tap.
            marca = contact
        }
        // The button is restyled even when the contact is null.
        btnSeleccionar.background = ContextCompat.getDrawable(applicationContext, R.drawable.slidebuttomradius)

        marcalista?.marca?.let {
            for (i in it.indices) {
                if (contact != null) {
                    // Items are matched by id, not by name. With ids 1, 2 and 3, a tap on id 2
                    // sets the flags to false, true, false. With a null contact no flag changes,
                    // yet the list is still redrawn.
                    it[i].isSeleccionado = it[i].id.equals(contact.id)
                }
            }
            adapter.notifyDataSetChanged()
        }
    }
}
