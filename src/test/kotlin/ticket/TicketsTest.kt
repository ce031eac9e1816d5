/*
 * Robolectric tests of support tickets: the list ListadoTikets, CrearTicket sending through the
 * ticket web service, VerTicket showing and answering messages, and a push that opens VerTicket.
 * Each test signs in as the seed driver on a fresh iniciarStandIns and fixes the default time zone
 * so shown times are predictable. terminar restores the time zone and CommonClass.URL_WS_TICKETS,
 * which some tests change. Results are read back from Firestore through datos, from the ticket
 * document and from the driver's index of tickets.
 */
package ticket

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.MessagingStandIn
import modelo.Ticket
import mx.honeymustard.appzounydriver.R
import mx.honeymustard.common.CommonClass
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import soporte.*
import ticket.crear_ticket.CrearTicket
import ticket.listado.ListadoTikets
import ticket.ver_ticket.VerTicket
import java.util.Date
import java.util.TimeZone

/** Support tickets: list, create through the ticket service, view and answer, open from a push. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class TicketsTest {
    /**
     * indice is the driver's document whose keys are ticket ids. zona and url are captured when
     * the test instance is built, before iniciar changes them, so terminar can put them back.
     */
    private val correo = "carlos.ramirez@example.com"
    private val seed = "Tickets/ticketSeed0001"
    private val indice = "Conductores/conductorSeed01/Indices/Tickets"
    private val error = "Ocurrió un error. Favor de intentarlo más tarde"
    private val zona = TimeZone.getDefault()
    private val url = CommonClass.URL_WS_TICKETS

    @Before
    fun iniciar() {
        // Set before any screen formats a date; the times checked in
        // verTicketMuestraMensajesYResponde depend on it.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"))
        iniciarStandIns()
        // Signs in the driver whose uid conductorSeed01 shows up in indice and in new tickets.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(correo, "Conduce2025")
    }

    @After
    fun terminar() {
        CommonClass.URL_WS_TICKETS = url
        TimeZone.setDefault(zona)
    }

    /**
     * Reads result without waiting and !! fails the test if the document is missing.
     */
    private fun datos(path: String) = FirebaseFirestore.getInstance().document(path).get().result.data!!
    /**
     * The ticket's messages, keyed by message id.
     */
    private fun mensajes() = datos(seed)["mensajes"] as Map<*, *>

    private fun listado() = Robolectric.buildActivity(ListadoTikets::class.java).setup().get()

    /** Fills and sends CrearTicket; the text of the result dialog, or null when none shows. */
    private fun crear(asunto: String, descripcion: String): Pair<CrearTicket, String?> {
        val c = Robolectric.buildActivity(CrearTicket::class.java).setup().get()
        esperar { true }
        c.findViewById<EditText>(R.id.txtAsunto).setText(asunto)
        c.findViewById<EditText>(R.id.txtDescripcion).setText(descripcion)
        c.findViewById<View>(R.id.btnEnviarTiket).performClick()
        // A lambda, so each call looks again; null while no dialog with that label is showing.
        val texto = { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.lblTextoTicket)?.text?.toString() }
        // The progress dialog animates while it shows, so the looper runs a task at a time, for 10 s at most.
        val fin = System.currentTimeMillis() + 10_000
        // An empty subject sends nothing, so one idle pass is enough and the result is null.
        // Otherwise single tasks run until the dialog text appears or the 10 s pass.
        if (asunto.isEmpty()) esperar { true } else while (texto() == null && System.currentTimeMillis() < fin) shadowOf(Looper.getMainLooper()).runOneTask()
        return c to texto()
    }

    private fun ver(intent: Intent) = Robolectric.buildActivity(VerTicket::class.java, intent).setup().get()
    /**
     * Opens the seed ticket with the given status: 0 shows as open and 1 as closed.
     */
    private fun ver(status: Int) = ver(Intent().putExtra("correo", correo)
        .putExtra("ticket", Ticket().apply { documentId = "ticketSeed0001"; this.status = status; fecha_registro = Date() }))

    @Test
    fun listadoMuestraTicketsYAbreVerYCrear() {
        // A closed ticket whose id has a dash shows only the part before it; newest first.
        FirebaseFirestore.getInstance().document(indice).set(mapOf("A1B2-77" to mapOf("id_ticket" to "A1B2-77",
            "asunto" to "Documento rechazado", "status" to 1, "fecha_registro" to Timestamp(Date(1717200000000)))), SetOptions.merge())
        // merge adds the entry beside the seed one, so the list has two rows.
        val l = listado()
        val rv = l.findViewById<RecyclerView>(R.id.recyclerTickets)
        // Each row's texts are joined as id|status|subject.
        assertEquals(listOf("#ticketSeed0001|Abierto|Cobro incorrecto en viaje", "#A1B2|Cerrado|Documento rechazado"), filas(rv, 2))

        // A ticket filed meanwhile rebuilds the list while the tapped one waits for the driver.
        FirebaseFirestore.getInstance().document(indice).set(mapOf("C3D4" to mapOf("id_ticket" to "C3D4",
            "asunto" to "Otro", "status" to 0, "fecha_registro" to Timestamp(Date()))), SetOptions.merge())
        rv.getChildAt(0).performClick()
        // Opening a row is asynchronous; waits until the start is recorded.
        esperar { shadowOf(l).peekNextStartedActivity() != null }
        val abrir = shadowOf(l).nextStartedActivity
        assertEquals(listOf(VerTicket::class.java.name, "ticketSeed0001", correo), listOf(abrir.component!!.className,
            (abrir.getSerializableExtra("ticket") as Ticket).documentId, abrir.getStringExtra("correo")))
        // The create icon opens CrearTicket.
        l.findViewById<View>(R.id.imgCrearTiket).performClick()
        assertEquals(CrearTicket::class.java.name, shadowOf(l).nextStartedActivity.component!!.className)
    }

    @Test
    fun crearTicketPorElServicioYApareceEnListado() {
        val (c, texto) = crear("Falla en la app", "No carga el mapa")
        assertEquals("Su solicitud ha sido enviada, en breve te daremos seguimiento", texto)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnAceptar).performClick()
        assertTrue(c.isFinishing)

        // The new ticket's id is the index key that is not the seed's.
        val id = datos(indice).keys.first { it != "ticketSeed0001" }
        val t = datos("Tickets/$id")
        assertEquals(listOf("Falla en la app", "Conductores", "conductorSeed01", correo), listOf("asunto", "perfil", "uid", "correo").map { t[it] })
        // The description becomes the ticket's only message.
        assertEquals(listOf("No carga el mapa"), (t["mensajes"] as Map<*, *>).values.map { (it as Map<*, *>)["texto"] })
        // The new ticket comes first in the list.
        assertTrue(filas(listado().findViewById(R.id.recyclerTickets), 2)[0].endsWith("|Abierto|Falla en la app"))
    }

    @Test
    fun crearTicketSinCamposOConErrorDelServicio() {
        // With no subject no result dialog is shown.
        assertEquals(null, crear("", "Sin asunto").second)
        // Spaces pass the screen's check but the service answers status 0.
        assertEquals(error, crear("Asunto", "   ").second)
        // An HTTP error status brings no body.
        CommonClass.URL_WS_TICKETS += "noexiste/"
        assertEquals(error, crear("Asunto", "Servicio con error").second)
        // A URL the request cannot reach; the same error text is shown.
        CommonClass.URL_WS_TICKETS = "http://127.0.0.1:1/"
        assertEquals(error, crear("Asunto", "Sin servicio").second)
        // None of the failed attempts added an entry to the index.
        assertEquals(setOf("ticketSeed0001"), datos(indice).keys)
    }

    @Test
    fun verTicketMuestraMensajesYResponde() {
        val v = ver(0)
        val rv = v.findViewById<RecyclerView>(R.id.recyclerView)
        // Keeps only the first and last parts of each row: author and time, formatted in the zone
        // set in iniciar.
        assertEquals(listOf("$correo|2025/06/03 11:05", "Ejecutivo|2025/06/03 12:20"), filas(rv, 2).map { it.substringBefore('|') + it.substring(it.lastIndexOf('|')) })
        // The two messages get different view types: 1 for the driver's, 2 for the executive's.
        assertEquals(listOf(1, 2), (0..1).map { rv.getChildViewHolder(rv.getChildAt(it)).itemViewType })

        v.findViewById<EditText>(R.id.editTextMessage).setText("Gracias, quedo atento")
        v.findViewById<View>(R.id.buttonSend).performClick()
        // The sent message is the one whose key is not among the two seeded ids.
        val (llave, nuevo) = mensajes().entries.first { it.key !in setOf("MSGT0001", "MSGT0002") }
        // New keys are 32 uppercase hex characters.
        assertTrue(Regex("[0-9A-F]{32}").matches(llave as String))
        assertEquals(listOf("Gracias, quedo atento", correo), listOf("texto", "email").map { (nuevo as Map<*, *>)[it] })
        assertTrue(filas(rv, 3)[2].startsWith("$correo|Gracias, quedo atento|"))
        // Blank text is not sent.
        v.findViewById<EditText>(R.id.editTextMessage).setText("   ")
        v.findViewById<View>(R.id.buttonSend).performClick()
        // Still three messages: the blank one was not stored.
        assertEquals(3, mensajes().size)

        // Writes the nested field mensajes.S3 directly; the open screen picks it up and shows it
        // as the executive's.
        FirebaseFirestore.getInstance().document(seed).update("mensajes.S3", mapOf("id" to "S3",
            "texto" to "Ya quedó corregido", "fecha_registro" to Date(), "email" to "soporte@example.com"))
        assertTrue(filas(rv, 4)[3].startsWith("Ejecutivo|Ya quedó corregido|"))
    }

    @Test
    fun ticketCerradoNoPermiteResponder() {
        val v = ver(1)
        assertEquals("Cerrado", v.findViewById<TextView>(R.id.lblStatus).text.toString())
        assertEquals(View.GONE, v.findViewById<View>(R.id.linearEnviarMensaje).visibility)
    }

    @Test
    fun notificacionDeTicketAbreVerTicket() {
        val app = RuntimeEnvironment.getApplication()
        // A push with tipo "ticket" starts an activity from the app, with the ticket id taken from
        // tiketId.
        MessagingStandIn.deliver(app, mapOf("tipo" to "ticket", "tiketId" to "ticketSeed0001"))
        // Only created, so the send below happens before the ticket has loaded.
        val pantalla = Robolectric.buildActivity(VerTicket::class.java, shadowOf(app).nextStartedActivity).create()
        val v = pantalla.get()
        // Sent before the ticket loads, the text waits in its field.
        v.findViewById<EditText>(R.id.editTextMessage).setText("Hola")
        v.findViewById<View>(R.id.buttonSend).performClick()
        // Finishing the lifecycle loads the ticket and its two messages.
        pantalla.start().resume().visible()
        filas(v.findViewById(R.id.recyclerView), 2)
        assertEquals("Hola", v.findViewById<EditText>(R.id.editTextMessage).text.toString())
        // The header is filled from the seed ticket's document.
        assertEquals(listOf("Cobro incorrecto en viaje", "#ticketSeed0001", "Abierto"),
            listOf(R.id.lblAsunto, R.id.lblTicket, R.id.lblStatus).map { v.findViewById<TextView>(it).text.toString() })
    }
}
