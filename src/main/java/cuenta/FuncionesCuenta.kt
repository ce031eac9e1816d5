/*
 * Builds three account-editing dialogs for the signed-in driver: card number, bank and interbank
 * clabe. Each dialog writes one field into the driver's document in the CommonClass().CONDUCTORES
 * collection, keyed by the FirebaseAuth uid, and on success closes itself and updates the TextView
 * it was given. The bank dialog has the most moving parts. mostrarListadoBancos stores the
 * activity and the select button, and obtenerListadoBancosIndice loads the bank catalog into an
 * AdapterBanco that calls back into onContactSelected. mostrarListadoBancos must therefore run
 * before any selection callback arrives, because that callback uses the lateinit fields it sets.
 */
package cuenta

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import modelo.Banco
import modelo.ListaBanco

import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass

/**
 * Fields keep the state of the most recent bank dialog opened on this instance; once banco is set
 * it stays set for later dialogs too.
 */
class FuncionesCuenta : AdapterBanco.BancoAdapterListener {
    /**
     * Last bank chosen through onContactSelected, read when Seleccionar is pressed.
     */
    private lateinit var banco: Banco
    lateinit var adapterBanco: AdapterBanco
    /**
     * Rebuilt on each catalog load; every entry copies only nombre, with isSeleccionado false.
     */
    private lateinit var arrBancoIndice: ArrayList<Banco>
    lateinit var activity: Activity
    /**
     * Assigned in mostrarListadoBancos; onContactSelected restyles it, so a callback before that
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var btnSeleccionar: Button
// #editar tarjeta
    fun mostrarDialogEditarTarjeta(activity: Activity?, lblCuenta: TextView){
        if(activity != null) {
            val dialog = Dialog(activity, android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.layout_dialog_edit_tarjeta)
            val btnGuardar = dialog.findViewById(R.id.btnGuardar) as Button
            val txtTarjeta = dialog.findViewById(R.id.txtTarjeta) as EditText

            // agregar guion a la tarjeta
            txtTarjeta.addTextChangedListener(object : TextWatcher {
                // Length before each edit, so afterTextChanged can tell growth from deletion;
                // deleting a dash therefore does not put it back.
                private var len: Int = 0
                override fun afterTextChanged(s: Editable) {
                    val str = txtTarjeta.text!!.toString()
                    // Typing "1234" raises the length from 3 to 4 and appends "-", giving "1234-";
                    // the same happens at 9 and 14, giving "1234-5678-9012-". The append re-enters
                    // this watcher, but the new lengths 5, 10 and 15 match no check, so it does
                    // not loop.
                    if (str.length == 4 && len < str.length) {
                        txtTarjeta.append("-")
                    }
                    if (str.length == 9 && len < str.length) {
                        txtTarjeta.append("-")
                    }
                    if (str.length == 14 && len < str.length) {
                        txtTarjeta.append("-")
                    }
                }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    len = txtTarjeta.text!!.toString().length
                }
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }
            })
// guardar tarjeta
            btnGuardar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val data = HashMap<String, Any>()
                    // Only digits are stored, for example "1234-5678-9012-3456" becomes
                    // "1234567890123456".
                    data.put("tarjeta", txtTarjeta.text.toString().replace("-", ""))

                    // update only changes listed fields of an existing document, and only a
                    // success listener is attached: if the write fails, the dialog stays open and
                    // the label keeps its old text.
                    FirebaseFirestore.getInstance()
                        .collection(CommonClass().CONDUCTORES)
                        .document(FirebaseAuth.getInstance().currentUser!!.uid).update(data)
                        .addOnSuccessListener(object : OnSuccessListener<Void> {
                            override fun onSuccess(aVoid: Void?) {
                                dialog.dismiss()
                                var tarjeta = ""
                                // Masks all but the digits from index 12 on. With 16 digits it
                                // shows "**** **** **** 3456", with 14 digits only the last two
                                // appear, and with fewer than 12 the label is cleared.
                                if (txtTarjeta.text.toString().replace("-", "").length >= 12) {
                                    tarjeta = "**** **** **** " + txtTarjeta.text.toString().replace("-", "").substring(12, txtTarjeta.text.toString().replace("-", "").length)
                                }
                                lblCuenta.text = tarjeta
                            }
                        })
                }
            })
            // Keyboard starts hidden; the window spans full width, wraps its height and has a
            // transparent background, leaving only the content layout visible.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
// Assign window properties to fill the parent
            dialog.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialog.show()
        }
    }

    /**
     * Also stores activity in the field that onContactSelected uses to load drawables.
     */
    fun mostrarListadoBancos(activity: Activity?, lblBanco: TextView){
        if(activity != null){
            this.activity = activity
            val dialog = Dialog(activity, android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.layout_dialog_listado)
// searchbar
            val searchView = dialog.findViewById(R.id.action_search) as SearchView
            // Without this the SearchView keeps its default maximum width instead of filling the
            // bar.
            searchView.setMaxWidth(Integer.MAX_VALUE)
            searchView.setQueryHint(HtmlCompat.fromHtml("<font color = #000000>Buscar</font>", HtmlCompat.FROM_HTML_MODE_LEGACY))
            // The inner text field is recolored so hint and typed text both use R.color.titulo.
            val searchEditText = searchView.findViewById(com.rm.rmswitch.R.id.search_src_text) as EditText
            searchEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.titulo))
            searchEditText.setTextColor(ContextCompat.getColor(activity, R.color.titulo))
            searchView.setOnClickListener { searchView.setIconified(false) }
            // Both submit and each keystroke filter the list; returning false leaves SearchView's
            // default handling in place.
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    Log.e("onQueryTextSubmit", "wa" + query)
                    // adapterBanco exists only after the catalog read succeeds; until then a
                    // query filters nothing.
                    if (this@FuncionesCuenta::adapterBanco.isInitialized) adapterBanco.getFilter().filter(query)
                    return false
                }
                override fun onQueryTextChange(newText: String): Boolean {
                    if (this@FuncionesCuenta::adapterBanco.isInitialized) adapterBanco.getFilter().filter(newText)
                    Log.e("onQueryTextChange", "wa" + newText)
                    return false
                }
            })
// boton seleccionar
            btnSeleccionar = dialog.findViewById(R.id.btnSeleccionar) as Button
            // Starts with the buttongris drawable; onContactSelected switches it to
            // slidebuttomradius once a bank is picked.
            btnSeleccionar.setBackground(ContextCompat.getDrawable(activity, R.drawable.buttongris))
            btnSeleccionar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // sin banco elegido el boton sigue inactivo
                    if (!this@FuncionesCuenta::banco.isInitialized) return
                    // Only the bank name is written; the map allows null values because nombre may
                    // be null.
                    val data = HashMap<String, Any?>()
                    data.put("banco", banco.nombre)

                    FirebaseFirestore.getInstance()
                        .collection(CommonClass().CONDUCTORES)
                        .document(FirebaseAuth.getInstance().currentUser!!.uid).update(data)
                        .addOnSuccessListener(object : OnSuccessListener<Void> {
                            override fun onSuccess(aVoid: Void?) {
                                dialog.dismiss()
                                lblBanco.text = banco.nombre
                            }
                        })
                }
            })

// cancelar
            val lblCancelar = dialog.findViewById(R.id.lblCancelar) as View
            lblCancelar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.dismiss()
                }
            })

// lista
            val recycler = dialog.findViewById(R.id.recycler) as RecyclerView
            val mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            recycler.setLayoutManager(mLayoutManager)
            // The catalog read is asynchronous, so the dialog opens at once and the list fills in
            // only when the read succeeds.
            obtenerListadoBancosIndice(activity, recycler)
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
// Assign window properties to fill the parent
            dialog.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }
    }


    /**
     * Reads document Bancos in Catalogos as a ListaBanco and builds a new adapter with this class
     * as its listener. If the document maps to null or has no bancos, it only logs and leaves
     * adapterBanco as it was, so search stays inert on the first dialog. No failure listener is
     * attached, so a failed read leaves the list empty.
     */
    private fun obtenerListadoBancosIndice(activity: Activity,  recycler: RecyclerView){
        // Replaced before the read starts, so a selection made meanwhile walks the new, still
        // empty list.
        arrBancoIndice = ArrayList<Banco>()
        FirebaseFirestore.getInstance().collection("/Catalogos/").document("Bancos").get()
            .addOnSuccessListener { snapshot ->
                Log.e("onSuccess", "" + snapshot.getData())
                val todos = snapshot.toObject(ListaBanco::class.java)
                if( todos!= null) {
                    if(todos.bancos != null) {
                        for (i in 0 until todos.bancos!!.size) {
                            arrBancoIndice.add(Banco(todos.bancos!!.get(i).nombre, false))
                        }
                        adapterBanco = AdapterBanco(activity, arrBancoIndice, this)
                        recycler.setAdapter(adapterBanco)
                    } else {
                        Log.e("vacio", "lalalala")
                    }
                }else {
                    Log.e("vacio", "lalalala")
                }
            }
    }

    /**
     * Selection callback from AdapterBanco; a null contact is ignored. It records the choice,
     * enables the button's look and redraws every row with the new marks.
     */
    override fun onContactSelected(contact: Banco?) {
        if(contact != null){
            banco = contact
            btnSeleccionar.setBackground(ContextCompat.getDrawable(activity, R.drawable.slidebuttomradius))
            // Matches by nombre, not identity: entries sharing a name are all marked, and exactly
            // one stays marked when names are unique.
            for (i in 0 until arrBancoIndice.size) {
                arrBancoIndice.get(i).isSeleccionado = arrBancoIndice.get(i).nombre == contact.nombre
            }
            adapterBanco.notifyDataSetChanged()
        }
    }

// #clabe interbancaria
    fun mostrarClabeInterBancaria(activity: Activity?, lblClabe: TextView){
        if(activity != null) {
            val dialog = Dialog(activity, android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.layout_dialog_edit_tarjeta)
            val btnGuardar = dialog.findViewById(R.id.btnGuardar) as Button
            val txtTarjeta = dialog.findViewById(R.id.txtTarjeta) as EditText
            val lblTitulo = dialog.findViewById(R.id.lblTitulo) as TextView
            lblTitulo.setText("Clabe Interbancaria")
            txtTarjeta.setHint("Clabe Interbancaria")

// guardar clabe
            btnGuardar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val data = HashMap<String, Any>()
                    // Any dashes the user typed are stripped before saving, yet the label below
                    // shows the raw text, dashes included, with no masking.
                    data.put("clabe", txtTarjeta.text.toString().replace("-", ""))

                    FirebaseFirestore.getInstance()
                        .collection(CommonClass().CONDUCTORES)
                        .document(FirebaseAuth.getInstance().currentUser!!.uid).update(data)
                        .addOnSuccessListener(object : OnSuccessListener<Void> {
                            override fun onSuccess(aVoid: Void?) {
                                dialog.dismiss()
                                lblClabe.text = txtTarjeta.text.toString()
                            }
                        })
                }
            })
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
// Assign window properties to fill the parent
            dialog.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialog.show()
        }
    }
}
