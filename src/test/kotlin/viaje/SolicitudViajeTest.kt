/*
 * Runs a rider's request through BroadcastService and SolicitudViaje and checks each way it can
 * end. It can be accepted, have its accept write refused, be taken by another driver, time out, or
 * be cancelled by the rider. Each test signs in the seed driver, goes online and opens the request
 * screen with solicitud. The outcome is then driven by the screen's buttons, by the main looper
 * clock or by direct writes to the trip document. Results are read back from Firestore, from the
 * rider pushes that avisos lists, and from toasts and dialogs.
 */
package viaje

import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import cajon.CajonActivity
import modelo.Driver
import mx.honeymustard.appzounydriver.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import service_location.LocationUpdatesService
import soporte.esperar
import soporte.textos
import telletro.FuncionesSolicitud
import telletro.SolicitudViaje

/** A rider's trip request reaching the driver, and each way it ends. */
class SolicitudViajeTest : ConConductor() {

    @Test
    fun solicitudAceptadaLlevaALaRecogida() {
        conductor()
        crearViaje("v1")
        // enviarSolicitud returns the first started intent for BroadcastService, so null means
        // that, while offline, the push started no service.
        assertNull("fuera de línea no llega", c.enviarSolicitud("v1"))
        c.enLinea()
        val s = c.solicitud("v1").get()
        assertEquals(listOf("5", "Llegada en: 1 Min", "Av. Morelos 1050"),
            listOf(R.id.lblRating, R.id.lblTime, R.id.lblDestino).map { s.findViewById<TextView>(it).text.toString() })
        assertEquals(20000f, s.progressBar.getMaximum())
        s.btnAceptar.performClick()
        esperar { "Tu zouny está en camino" in avisos() }
        val v = viaje("v1")
        assertEquals(listOf("Aceptado", "conductorSeed01", mapOf("nombre" to "Carlos", "apellidoPaterno" to "Ramírez", "apellidoMaterno" to "Soto")),
            listOf(v["status"], v["conductorID"], v["infoConductor"]))
        assertTrue(s.isFinishing)
        esperar { c.texto(R.id.lblNomprePasajero) == "Ana" }
        assertEquals(View.VISIBLE, c.vista(R.id.relativeRecoger).visibility)
    }

    @Test
    fun aceptarSinGuardarNoTomaElViaje() {
        conductor().enLinea()
        val s = c.solicitud("v5").get()
        // From here on every write under Viajes/ fails, including the accept.
        db.refuses = { it.startsWith("Viajes/") }
        s.btnAceptar.performClick()
        esperar { true }
        assertFalse(s.isFinishing)
        // With the accept refused the driver stays free: the screen stays open, the switch can
        // still be used and no pickup panel appears.
        assertTrue(CajonActivity.switchActivo.isEnabled)
        assertEquals(View.GONE, c.vista(R.id.relativeRecoger).visibility)
        assertEquals("No se pudo aceptar el viaje", ShadowToast.getTextOfLatestToast())
        // The driver goes offline, then a late registro for the same trip is called by hand; it
        // must not publish the driver's location in ConductoresActivos again.
        CajonActivity.switchActivo.performClick()
        esperar { !db.document("ConductoresActivos/conductorSeed01").get().result.exists() }
        FuncionesSolicitud().registro("Aceptado", "v5", "fcmTokenPasajeroSeed01", db.document("Conductores/conductorSeed01").get().result.toObject(Driver::class.java)!!)
        esperar { true }
        assertFalse("no publica la ubicación", db.document("ConductoresActivos/conductorSeed01").get().result.exists())
    }

    @Test
    fun viajeYaTomadoNoEstaDisponible() {
        conductor().enLinea()
        val s = c.solicitud("v2").get()
        // Another driver takes the trip between the request being shown and the accept tap.
        db.document("Viajes/v2").update(mapOf("status" to "Aceptado", "conductorID" to "otroConductor"))
        s.btnAceptar.performClick()
        esperar { ShadowToast.getTextOfLatestToast() == "Viaje no disponible" }
        assertEquals("otroConductor", viaje("v2")["conductorID"])
        assertTrue(s.isFinishing)
        // The rider gets no push at all from this driver, not even an acceptance.
        assertTrue(avisos().isEmpty())
    }

    @Test
    fun alAcabarElTiempoSeRechazaYQuedaFueraDeLinea() {
        conductor().enLinea()
        val s = c.solicitud("v3").get()
        // 19 s in, the screen is still up; 2 s more passes the 20 s limit.
        avanzar(19)
        assertFalse("dura segundosEsperaViaje = 20", s.isFinishing)
        avanzar(2)
        esperar { "No Aceptado" in avisos() && !c.infoDriver("onLine") }
        // Timing out also turns the switch off, stops LocationUpdatesService and shows the
        // 60-minute wait dialog.
        assertTrue(s.isFinishing)
        assertFalse(CajonActivity.switchActivo.isChecked)
        assertTrue("no lo borra", db.document("ConductoresActivos/conductorSeed01").get().result.exists())
        assertTrue(generateSequence { shadowOf(c.app).nextStoppedService }.any { it.component?.className == LocationUpdatesService::class.java.name })
        assertTrue(ShadowDialog.getShownDialogs().any { "Inténtalo en 60 minutos" in textos(it.window!!.decorView) })
    }

    @Test
    fun pasajeroCancelaDuranteLaSolicitud() {
        conductor().enLinea()
        val control = c.solicitud("v4")
        val s = control.get()
        // A status written by the rider's side while the request is showing closes the screen and
        // disables the accept button.
        db.document("Viajes/v4").update("status", "Cancelado_al_solicitar")
        esperar { s.isFinishing }
        assertFalse(s.btnAceptar.isEnabled)
        control.pause().stop().destroy()
        // mediaPlayer is private, so it is read by reflection; the END state after destroy means
        // release() was called on it.
        val sonido = SolicitudViaje::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(s) as MediaPlayer
        assertEquals("liberado", ShadowMediaPlayer.State.END, shadowOf(sonido).state)
    }
}
