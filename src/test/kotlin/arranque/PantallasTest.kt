/*
 * Signs in as the seed driver and opens every activity declared in the manifest except Splash,
 * giving each the extras listed for it. It then waits until the screen shows a sample text from
 * the seed data. Exceptions, and screens that finish themselves, are collected rather than thrown,
 * so a single run reports every broken screen together. deIndice builds the extra objects from
 * index entries the way the screens read them. The test ends by fixing the declared activity count
 * at 26 and expecting no failures.
 */
package arranque

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import cajon.CajonActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import modelo.Auto
import modelo.DocumentacionConductor
import modelo.Ticket
import mx.honeymustard.appzounydriver.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import privino.MapaConductor
import soporte.esperar
import soporte.textos
import java.util.Date

/** Every activity of the manifest opens, signed in as the seed driver, with the extras its callers put. */
@RunWith(RobolectricTestRunner::class)
class PantallasTest {

    /** An entry of a driver index document, read as its screen reads it (Gson). */
    private fun <T> deIndice(indice: String, clave: String, clase: Class<T>): T {
        // The task's result is read at once, without waiting. The !! makes the test fail if the
        // index document has no data.
        val valor = FirebaseFirestore.getInstance().document("Conductores/conductorSeed01/Indices/$indice").get().result.data!![clave]
        // Converting the raw entry map through a JSON tree fills the model's fields by name,
        // without an intermediate JSON string.
        return Gson().let { it.fromJson(it.toJsonTree(valor), clase) }
    }

    @Test
    fun cadaPantallaAbreConLosDatosSemilla() {
        val cajon = entrarComoConductor()
        // Gson fills only fields found inside the entry, so the entry key is set by hand as the
        // object's id.
        val auto = deIndice("Autos", "autoSeed01", Auto::class.java).apply { documentId = "autoSeed01" }
        val documento = deIndice("DocumentacionPersonal", "ine", DocumentacionConductor::class.java).apply { DocumentId = "ine" }
        // The ticket is built directly instead of being read; its subject matches the sample text
        // expected for ListadoTikets.
        val ticket = Ticket().apply {
            documentId = "ticketSeed0001"; asunto = "Cobro incorrecto en viaje"; status = 0; fecha_registro = Date()
        }
        // Each value is an Intent receiver lambda applied before the activity is built. Activities
        // without an entry start with a bare explicit intent.
        val extras: Map<String, Intent.() -> Unit> = mapOf(
            "historial.detalle.DetalleViaje" to { putExtra("idViaje", "viajeSeed0001") },
            "autos.informacion_auto.InformacionVehiculo" to { putExtra("auto", auto) },
            "autos.documentos_auto.DocumentacionVehiculo" to { putExtra("auto", auto) },
            "ticket.ver_ticket.VerTicket" to { putExtra("ticket", ticket); putExtra("correo", "carlos.ramirez@example.com") },
            "registro.Registro" to { putExtra("celular", "+5218711234567"); putExtra("idcel", "conductorSeed01") },
            "telletro.SolicitudViaje" to {
                putExtra("documentoViajePasajero", "viajeSeed0001"); putExtra("tokenRider", "fcmTokenPasajeroSeed01")
                putExtra("ratingPasajero", "5"); putExtra("idPasajero", "pasajeroSeed01"); putExtra("activo", true)
            },
            "bridevio.CalificaCliente" to {
                putExtra("nombre", "Ana"); putExtra("idPasajero", "pasajeroSeed01"); putExtra("documentoViajePasajero", "viajeSeed0001")
            },
            "ver_documento.VerDocumento" to { putExtra("documento", documento); putExtra("tipo", "conductor") },
            "obmetor.ChatViaje" to {
                putExtra("id_viaje", "viajeSeed0001"); putExtra("nombre", "Ana"); putExtra("idPasajero", "pasajeroSeed01")
            },
        )
        // a text each screen shows once its seed data is loaded ("" = any text)
        val muestra = mapOf(
            "login.Login" to "Entrar",
            "perfil.Perfil" to "carlos.ramirez@example.com",
            "historial.detalle.DetalleViaje" to "Blvd. Independencia 3500",
            "navegacion.Navegacion" to "Waze",
            "autos.listado_autos.ListadoVehiculos" to "FRM-456-B",
            "autos.informacion_auto.InformacionVehiculo" to "FRK-123-A",
            "autos.documentos_auto.DocumentacionVehiculo" to "Póliza de seguro",
            "zenrania.DocumentosConductor" to "Licencia de conducir",
            "cuenta.Cuenta" to "BBVA México",
            "taldalio.PreguntasFrecuentes" to "¿Cuándo recibo mis ganancias?",
            "ticket.listado.ListadoTikets" to "Cobro incorrecto en viaje",
            "ticket.ver_ticket.VerTicket" to "estamos revisando tu caso",
            "telletro.SolicitudViaje" to "Av. Morelos 1050",
            "bridevio.CalificaCliente" to "65.76",
            "ver_documento.VerDocumento" to "INE",
            "obmetor.ChatViaje" to "Llego en dos minutos",
        )
        val fallos = mutableListOf<String>()
        // Activities come from the package manager, so an activity newly added to the manifest is
        // exercised without editing the loop.
        val actividades = cajon.packageManager.getPackageInfo(cajon.packageName, PackageManager.GET_ACTIVITIES).activities!!
        // Splash (ArranqueTest) finishes by design once it has started Login.
        for (nombre in actividades.map { it.name }.filter { it != "splash.Splash" }) {
            try {
                @Suppress("UNCHECKED_CAST")
                val clase = Class.forName(nombre) as Class<Activity>
                // The explicit intent names the component; the extras lambda, when present, fills
                // it inside apply.
                val pantalla = Robolectric.buildActivity(clase, Intent(cajon, clase).apply { extras[nombre]?.invoke(this) }).setup().get()
                // The texts under the window's decor view are read again on every poll, so text
                // that loads later is still seen.
                val lista = { textos(pantalla.window.decorView) }
                esperar(5) {
                    // CajonActivity has no sample text; it counts as ready once MapaConductor sits
                    // in its container.
                    if (pantalla is CajonActivity) pantalla.supportFragmentManager.findFragmentById(R.id.container) is MapaConductor
                    else lista().any { it.contains(muestra[nombre] ?: "") }
                }
                // A screen that finished itself during setup is recorded as a failure even when
                // the wait succeeded.
                if (pantalla.isFinishing) fallos.add("$nombre se cerró")
            } catch (e: Throwable) {
                // Throwable is caught so that errors as well as exceptions from one screen are
                // recorded, and the loop moves on to the next.
                fallos.add("$nombre: $e")
            }
        }
        // Adding or removing an activity changes this count, and may also need entries in the
        // extras and muestra maps.
        assertEquals(26, actividades.size)
        // Comparing against an empty list makes a failure message print every collected failure at
        // once.
        assertEquals(emptyList<String>(), fallos)
    }
}
