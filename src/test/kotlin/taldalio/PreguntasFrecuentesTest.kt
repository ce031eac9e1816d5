/*
 * Robolectric test of the FAQ screen PreguntasFrecuentes, started after iniciarStandIns. Tapping a
 * question inserts its answer as a new row right below it. The WhatsApp button opens the store
 * page while no activity answers the chat link, and the chat itself once the package manager has
 * one.
 */
package taldalio

import android.content.*
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import mx.honeymustard.appzounydriver.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import soporte.*

@RunWith(RobolectricTestRunner::class)
class PreguntasFrecuentesTest {

    @Test
    fun listaLasPreguntasAbreSusRespuestasYElContacto() {
        iniciarStandIns()
        val pantalla = Robolectric.buildActivity(PreguntasFrecuentes::class.java).setup().get()
        val lista = pantalla.findViewById<RecyclerView>(R.id.recycler_view)
        // Four questions; childCount > 1 makes sure the first two rows are laid out before their
        // texts are read.
        esperar { lista.adapter?.itemCount == 4 && lista.childCount > 1 }
        assertEquals(listOf("¿Cómo me pongo disponible para recibir viajes?", "¿Cuándo recibo mis ganancias?"),
            (0..1).flatMap { textos(lista.getChildAt(it)) })
        lista.getChildAt(1).performClick()
        // The tap adds one item (4 to 5), and the answer takes position 2, right after tapped row
        // 1.
        esperar { lista.adapter!!.itemCount == 5 && lista.childCount > 2 }
        assertEquals(listOf("Las ganancias de cada semana (lunes a domingo) se depositan el martes siguiente en la cuenta CLABE registrada."),
            textos(lista.getChildAt(2)))

        // Contact: WhatsApp's store page while it is missing, then the chat link.
        pantalla.findViewById<View>(R.id.imgWhats).performClick()
        assertEquals("market://details?id=com.whatsapp", shadowOf(pantalla).nextStartedActivity.dataString)
        val whatsapp = ComponentName("com.whatsapp", "com.whatsapp.Conversation")
        // Registers an activity under com.whatsapp with an https VIEW filter, so the second tap
        // finds something to open the chat link.
        shadowOf(pantalla.packageManager).addActivityIfNotPresent(whatsapp)
        shadowOf(pantalla.packageManager).addIntentFilterForActivity(whatsapp, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        pantalla.findViewById<View>(R.id.imgWhats).performClick()
        val chat = shadowOf(pantalla).nextStartedActivity
        // The chat intent is aimed at that package and carries the link with the phone and text.
        assertEquals("com.whatsapp" to "https://api.whatsapp.com/send?phone=+5215550000000&text=hola", chat.`package` to chat.dataString)
    }
}
