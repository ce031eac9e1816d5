/*
 * Robolectric tests of the Cuenta screen for the seeded driver. abrir signs in and waits for the
 * bank label. editar drives the shared edit dialog: it clicks an icon, types one character at a
 * time and saves. conductor reads the driver document back. Together they check that the card is
 * stored as digits but shown masked or grouped, that the bank is picked from a filterable catalog
 * dialog, and that the CLABE is stored without dashes.
 */
package cuenta

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import mx.honeymustard.appzounydriver.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import soporte.*

@RunWith(RobolectricTestRunner::class)
class CuentaTest {

    // Reads the driver document; taking result assumes the get has already completed.
    private fun conductor() = FirebaseFirestore.getInstance().document("Conductores/conductorSeed01").get().result.data!!
    private fun Activity.texto(id: Int) = findViewById<TextView>(id).text.toString()

    /** The signed-in driver's account screen, once its data has arrived. */
    private fun abrir(): Activity {
        iniciarStandIns()
        FirebaseAuth.getInstance().signInWithEmailAndPassword("carlos.ramirez@example.com", "Conduce2025")
        val cuenta = Robolectric.buildActivity(Cuenta::class.java).setup().get()
        // A filled bank label is taken as the sign that the account data has arrived.
        esperar { cuenta.texto(R.id.lblBanco).isNotEmpty() }
        return cuenta
    }

    /** Opens the card-style dialog with [icono], types [texto] one key at a time, saves; returns what the field shows. */
    private fun editar(cuenta: Activity, icono: Int, texto: String): String {
        cuenta.findViewById<View>(icono).performClick()
        val dialogo = ShadowDialog.getLatestDialog()
        val campo = dialogo.findViewById<EditText>(R.id.txtTarjeta)
        // Appending key by key lets the field's dash formatting run as it would while typing.
        texto.forEach { campo.append(it.toString()) }
        dialogo.findViewById<View>(R.id.btnGuardar).performClick()
        esperar { !dialogo.isShowing }
        // Returns the field's text as formatted, read after the dialog has closed.
        return campo.text.toString()
    }

    @Test
    fun muestraLaCuentaYCambiaLaTarjeta() {
        val cuenta = abrir()
        assertEquals(listOf("**** **** **** 5678", "BBVA México", "012060001234567891"),
            listOf(R.id.lblCuenta, R.id.lblBanco, R.id.lblClaveInterBancaria).map { cuenta.texto(it) })
        // Sixteen digits are shown in groups of four joined by dashes.
        assertEquals("5579-1000-1234-9876", editar(cuenta, R.id.imgEditarTarjeta, "5579100012349876"))
        // Only the digits are stored, and the label masks all but the last four (9876).
        assertEquals("5579100012349876" to "**** **** **** 9876", conductor()["tarjeta"] to cuenta.texto(R.id.lblCuenta))
        // Fewer than 12 digits are saved but not shown.
        assertEquals("5579-1000-12", editar(cuenta, R.id.imgEditarTarjeta, "5579100012"))
        assertEquals("5579100012" to "", conductor()["tarjeta"] to cuenta.texto(R.id.lblCuenta))
    }

    @Test
    fun eligeElBancoDeLaListaFiltrada() {
        val cuenta = abrir()
        // Searching before the catalog has arrived (here: with no catalog) filters nothing.
        val catalogo = FirebaseFirestore.getInstance().document("Catalogos/Bancos")
        // The catalog contents are kept so they can be restored after the no-catalog search.
        val bancos = catalogo.get().result.data!!
        catalogo.delete()
        cuenta.findViewById<View>(R.id.imgBanco).performClick()
        val sinCatalogo = ShadowDialog.getLatestDialog()
        sinCatalogo.findViewById<SearchView>(R.id.action_search).setQuery("BAN", false)
        sinCatalogo.findViewById<View>(R.id.lblCancelar).performClick()
        catalogo.set(bancos)

        cuenta.findViewById<View>(R.id.imgBanco).performClick()
        val dialogo = ShadowDialog.getLatestDialog()
        val lista = dialogo.findViewById<RecyclerView>(R.id.recycler)
        // The restored catalog lists nine banks.
        esperar { lista.adapter?.itemCount == 9 }
        // Without a bank chosen, "Seleccionar" does nothing.
        dialogo.findViewById<View>(R.id.btnSeleccionar).performClick()
        esperar { true }
        assertTrue(dialogo.isShowing)

        dialogo.findViewById<SearchView>(R.id.action_search).setQuery("BAN", false)
        // "BAN" narrows the list to five banks, with Banorte first.
        esperar { lista.adapter!!.itemCount == 5 && lista.childCount > 0 && textos(lista.getChildAt(0)) == listOf("Banorte") }
        lista.getChildAt(0).performClick()
        // Tapping a row shows its selection mark before Seleccionar is pressed.
        esperar { lista.getChildAt(0).findViewById<View>(R.id.imgSelected).visibility == View.VISIBLE }
        dialogo.findViewById<View>(R.id.btnSeleccionar).performClick()
        esperar { !dialogo.isShowing }
        // The choice is stored and shown on the screen.
        assertEquals("Banorte" to "Banorte", conductor()["banco"] to cuenta.texto(R.id.lblBanco))
    }

    @Test
    fun cambiaLaClabeSinGuiones() {
        val cuenta = abrir()
        assertEquals("072-060-0098765432-10", editar(cuenta, R.id.imgClabe, "072-060-0098765432-10"))
        // Dashes typed in are kept on screen, but the stored clabe has only its 18 digits.
        assertEquals("072060009876543210" to "072-060-0098765432-10", conductor()["clabe"] to cuenta.texto(R.id.lblClaveInterBancaria))
    }
}
