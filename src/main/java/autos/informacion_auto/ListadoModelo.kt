/*
 * Shows a dialog with a searchable list of car models and writes the chosen model's name into a
 * given EditText. mostrarListadoModelo builds the dialog and an AdapterListadoModelo, passing this
 * object as the adapter's listener. The adapter then calls onContactSelected, which stores the
 * choice in modelo and marks it in the shared list. The Seleccionar button reads modelo later.
 * Because of this, onContactSelected can only run after mostrarListadoModelo has set
 * btnSeleccionar and adapterModelo.
 */
package autos.informacion_auto

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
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

import modelo.ListaModelos

import mx.honeymustard.appzounydriver.R

class ListadoModelo:AdapterListadoModelo.ContactsAdapterListener {

    private lateinit var arrayModelos: ArrayList<ListaModelos>
    /**
     * Holds the last model picked. It stays unset until onContactSelected receives a non-null
     * item, and it is kept on this object from one dialog to the next.
     */
    lateinit var  modelo:ListaModelos
    private lateinit var btnSeleccionar:Button
    lateinit var applicationContext:Context
    lateinit var adapterModelo:AdapterListadoModelo

    fun mostrarListadoModelo(activity: Activity?,arrayModelos: ArrayList<ListaModelos>, applicationContext: Context,txtModelo:EditText){

        this.applicationContext = applicationContext
        this.arrayModelos = arrayModelos

        // With a null activity no dialog is shown, although the context and list fields have
        // already been replaced.
        activity?.let {

            val dialog = Dialog(it,android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.layout_dialog_listado)

            val search = dialog.findViewById<View>(R.id.action_search) as SearchView
            // Removes the width cap so the search field can use the whole row.
            search.maxWidth = Integer.MAX_VALUE
            search.queryHint = HtmlCompat.fromHtml("<font color = #000000>"+
                    "Buscar" +"</font>", HtmlCompat.FROM_HTML_MODE_LEGACY)
            //change te color of your search text --------------------------------------------
            val searchEditText = search.findViewById<View>(com.rm.rmswitch.R.id.search_src_text) as EditText
            searchEditText.setHintTextColor(ContextCompat.getColor(it,R.color.titulo))
            searchEditText.setTextColor(ContextCompat.getColor(it,R.color.titulo))
            // Tapping anywhere on the collapsed search view expands it into an editable field.
            search.setOnClickListener { search.isIconified = false }
            search.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
                override fun onQueryTextSubmit(query: String): Boolean {
                    Log.e("onQueryTextSubmit", "wa$query")
                    // Returning false leaves the default submit handling to the SearchView.
                    adapterModelo.filter.filter(query)
                    return false
                }

                override fun onQueryTextChange(query: String): Boolean {
                    // Each text change refilters the adapter, so the list narrows while the user
                    // types.
                    adapterModelo.filter.filter(query)
                    Log.e("onQueryTextChange", "wa$query")
                    return false
                }

            })



            // Seleccionar
            btnSeleccionar = dialog.findViewById<View>(R.id.btnSeleccionar) as Button
            // The grey background marks the button as inactive until onContactSelected swaps in
            // another drawable.
            val myDrawable = ContextCompat.getDrawable(it,R.drawable.buttongris)
            btnSeleccionar.background = myDrawable
            btnSeleccionar.setOnClickListener{
                // Nothing is done until a model has been selected
                if (::modelo.isInitialized) {
                    dialog.dismiss()
                    txtModelo.setText(modelo.nombre_modelo)
                }
            }

            val lblCancelar = dialog.findViewById<TextView>(R.id.lblCancelar)
            lblCancelar.setOnClickListener{dialog.dismiss()}

            // Listado
            val recyclerDatos = dialog.findViewById<View>(R.id.recycler) as RecyclerView
            val layoutManager = LinearLayoutManager(it, RecyclerView.VERTICAL,false)
            recyclerDatos.layoutManager = layoutManager
            // This object is passed as the adapter's listener, which is how taps on rows reach
            // onContactSelected.
            adapterModelo = AdapterListadoModelo(it, arrayModelos, this)
            recyclerDatos.adapter = adapterModelo

            // Keeps the soft keyboard hidden when the dialog opens.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            // Makes the window background transparent so only what the layout itself draws is
            // visible.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }
    }

    /**
     * A null contact is ignored, leaving any earlier choice and highlight as they were.
     */
    override fun onContactSelected(contact: ListaModelos?) {

        contact?.let {
            modelo = it
            btnSeleccionar.background = ContextCompat.getDrawable(applicationContext,R.drawable.slidebuttomradius)
            // Marks only entries whose id equals the chosen one. With ids 4, 7 and 9 and item 7
            // picked, the flags become false, true, false. Entries that share an id would all be
            // marked.
            for (i in arrayModelos.indices){arrayModelos[i].isSeleccionado = arrayModelos[i].id == it.id}
            // A full refresh is needed because the previously highlighted row must also redraw
            // with its cleared flag.
            adapterModelo.notifyDataSetChanged()
        }
    }
}
