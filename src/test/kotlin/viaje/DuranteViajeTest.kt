/*
 * Runs an accepted trip on the driver's map screen through three in-trip actions and checks what
 * each writes to Firestore and shows on screen. Each test first brings the seed driver to an
 * accepted trip with its own trip id through aceptado. The chat test sends from the driver's side
 * through ChatViaje. It then writes a rider message straight into the same chat document, so the
 * unread badge on the map rises and later clears. The panic and cancel tests tap through dialogs
 * found with ShadowDialog and read the stored documents back.
 */
package viaje

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.SetOptions
import mx.honeymustard.appzounydriver.R
import obmetor.ChatViaje
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import soporte.esperar
import soporte.textos

/** During the trip: chat, panic alert, cancelling. */
class DuranteViajeTest : ConConductor() {

    /**
     * Taps the chat button on the map, then builds ChatViaje from the intent that tap started, so
     * the chat screen gets whatever extras the map put in it.
     */
    private fun abrirChat() = c.vista(R.id.btnChat).performClick().let {
        Robolectric.buildActivity(ChatViaje::class.java, c.abierta(ChatViaje::class.java)).setup()
    }

    @Test
    fun chatEnAmbosSentidosConContadorDeNoLeidos() {
        conductor().aceptado("d1")
        var chat = abrirChat()
        chat.get().findViewById<EditText>(R.id.txtMensaje).setText("Voy en camino")
        chat.get().findViewById<View>(R.id.btnEnviar).performClick()
        // All messages live as map-valued fields of this one document, keyed by message id, so the
        // assertion collects "texto" from every field.
        val doc = db.document("Viajes/d1/Chat/Chat")
        assertEquals(listOf("Voy en camino"), doc.get().result.data!!.values.map { (it as Map<*, *>)["texto"] })
        // The driver's chat is closed first, so the rider message below arrives while only the map
        // screen is open, and the map screen raises the unread counter.
        chat.pause().stop().destroy()
        // SetOptions.merge adds field P1 beside the driver's message instead of replacing the
        // document; it is sent as the rider, with leido set to false.
        doc.set(mapOf("P1" to mapOf("fechaRegistro" to Timestamp.now(), "idUsuario" to "pasajeroSeed01", "mando" to "Pasajero",
            "nombre" to "Ana", "texto" to "Estoy en la esquina", "leido" to false)), SetOptions.merge())
        esperar { c.vista(R.id.lblCountNoLeidasNotif).visibility == View.VISIBLE }
        assertEquals("1", c.texto(R.id.lblCountNoLeidasNotif))
        chat = abrirChat()
        esperar { "Estoy en la esquina" in textos(chat.get().window.decorView) }
        assertTrue("Voy en camino" in textos(chat.get().window.decorView))
        // Opening the chat again is what clears the badge: it goes back to GONE only after both
        // messages are on screen.
        esperar { c.vista(R.id.lblCountNoLeidasNotif).visibility == View.GONE }
        chat.pause().stop().destroy()
    }

    @Test
    fun panicoRegistraAlerta() {
        conductor().aceptado("d2")
        // A refused write tells the driver, who can swipe again.
        db.refuses = { it.startsWith("Alertas/") }
        // The dialog's btnCancelar is the button that sends the alert; the first try hits the
        // refused write, the second succeeds.
        c.vista(R.id.imgPanic).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCancelar).performClick()
        esperar { ShadowToast.getTextOfLatestToast() == "No se pudo registrar la alerta, inténtalo de nuevo" }
        db.refuses = null
        c.vista(R.id.imgPanic).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCancelar).performClick()
        esperar { ShadowToast.getTextOfLatestToast() == "Alerta registrada" }
        // single() shows that the refused first try stored nothing and only the second try did;
        // the coordinates are the driver's default fix from conductor().
        val alerta = db.collection("Alertas").get().result.documents.single().data!!
        assertEquals(listOf("conductorSeed01", "pasajeroSeed01", "d2", GeoPoint(25.55, -103.42)),
            listOf("idConductor", "idPasajero", "idViaje", "coordenadas").map { alerta[it] })
    }

    @Test
    fun cancelarGuardaMotivoYLimpiaElMapa() {
        conductor().aceptado("d3")
        c.vista(R.id.imgCancelarViaje).performClick()
        // This first dialog's btnCancelar leads to a second dialog that asks for the reason.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCancelar).performClick()
        val motivo = ShadowDialog.getLatestDialog()
        val txt = motivo.findViewById<EditText>(R.id.txtMotivoCancelar)
        // An empty reason is stopped at the field itself, before anything is saved.
        motivo.findViewById<View>(R.id.btnGuardarCancelacion).performClick()
        assertEquals("Campo obligatorio", txt.error)
        txt.setText("El pasajero no responde")
        motivo.findViewById<View>(R.id.btnGuardarCancelacion).performClick()
        esperar { "Has cancelado el viaje " in textos(ShadowDialog.getLatestDialog().window!!.decorView) }
        val v = viaje("d3")
        assertEquals(listOf("Cancelado", "El pasajero no responde", false, GeoPoint(25.55, -103.42), "Conductor"),
            listOf("status", "motivoCancelacion", "finDentroRadio", "coordenadaCancelacion", "cancelo").map { v[it] })
        assertTrue(c.gmap.polylines.isEmpty())
        assertEquals(View.GONE, c.vista(R.id.relativeRecoger).visibility)
        // The same cancel time is stored on the trip and on the driver's own document. After
        // CajonActivity is reopened and two seconds pass on the main looper, a dialog shows the
        // remaining wait before the driver can work again.
        assertEquals(v["horaCancelacion"], db.document("Conductores/conductorSeed01").get().result.get("horaCancelacion"))
        c.reabrir()
        avanzar(2)
        assertEquals("Inténtalo en 60 minutos", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.lblTiempoRestante).text)
    }
}
