/*
 * Drives the earnings screen under Robolectric against seeded Firestore data. Each test signs in
 * the seed driver and opens Ganancias, then picks a week by posting a sticky CodigoApp with code
 * 12 and a week id. The assertions read the weekly total, the date range, the per-day bars of the
 * BarChart, and the trip list shown when a bar is tapped. The last test reaches the same state
 * through FiltroSemana instead, by choosing a year in the month picker and tapping a week row. The
 * default time zone is fixed before every test and restored after it, because the screens format
 * dates in local time.
 */
package ganancias

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.whiteelephant.monthpicker.MonthPickerDialog
import ganancias.filtro.FiltroSemana
import me.ithebk.barchart.BarChart
import modelo.CodigoApp
import mx.honeymustard.appzounydriver.R
import org.greenrobot.eventbus.EventBus
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import soporte.*
import java.util.Date
import java.util.TimeZone

/** Earnings: the week's bars and totals (Ganancias) and choosing the week (FiltroSemana, EventBus code 12). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class GananciasTest {
    /**
     * Captured when the test instance is built, before iniciar changes the default, so terminar
     * can put the original zone back.
     */
    private val zona = TimeZone.getDefault()

    @Before
    fun iniciar() {
        // Dates and day boundaries on screen follow the default zone; fixing it keeps expected
        // strings such as 02/06/2025 independent of the machine running the tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"))
        iniciarStandIns()
        FirebaseAuth.getInstance().signInWithEmailAndPassword("carlos.ramirez@example.com", "Conduce2025")
    }

    @After
    fun terminar() {
        // A sticky event stays on the bus after the test; without this, the next screen to
        // register would receive the previous week choice.
        EventBus.getDefault().removeAllStickyEvents()
        TimeZone.setDefault(zona)
    }

    private fun elegir(semana: String) {
        // Posted as sticky so the screen receives it even if it registers after the post. Code 12
        // with idGanancia is the week-selection message.
        EventBus.getDefault().postSticky(CodigoApp().apply { codigo = 12; idGanancia = semana })
        esperar { true }
    }

    /**
     * The activity is fully set up before the week is posted, so the screen is already live when
     * the event arrives.
     */
    private fun abrir(semana: String) = Robolectric.buildActivity(Ganancias::class.java).setup().get().also { elegir(semana) }
    private fun Ganancias.texto(id: Int) = findViewById<TextView>(id).text.toString()
    private val Ganancias.grafica get() = findViewById<BarChart>(R.id.bar_chart_vertical)
    /**
     * Bars are the chart's children in day order; index 0 is the first day of the week's range.
     */
    private fun Ganancias.tocar(dia: Int) = grafica.getChildAt(dia).performClick().also { esperar { true } }

    @Test
    fun semanaMuestraBarraPorDiaYTotales() {
        val g = abrir("2025-S23")
        assertEquals("$120.64", g.texto(R.id.lblTotalGanancia))
        assertEquals("02/06/2025 - 08/06/2025", g.texto(R.id.lblSelecciona))
        // Bar = day total * 100 / the week's highest discounted day, truncated; days without data stay empty.
        assertEquals(listOf(100, 0, 83, 0, 0, 0, 0), (0..6).map { g.grafica.getBar(it).barValue })
        // Worked through the bar rule: the $65.76 day gives 100, and the $54.88 day gives 54.88 *
        // 100 / 65.76 = 83.45, shown as 83.
        assertEquals(listOf("$65.76", "", "$54.88", "", "", "", ""), (0..6).map { g.grafica.getBar(it).barText })

        // Tapping bar 2 selects that day. Its bar turns white, the empty-list message is hidden,
        // and the recycler lists that day's trips followed by a total row.
        g.tocar(2)
        assertEquals(Color.WHITE, g.grafica.getBar(2).barColor)
        assertEquals(View.GONE, g.findViewById<View>(R.id.lblMensaje).visibility)
        assertEquals(listOf("Destino", "Av. Juárez 1200", "$54.88", "Total", "$54.88"), textos(g.findViewById(R.id.recyclerViajes)))
    }

    @Test
    fun otroDiaQuitaElResaltadoYDiaSinViajesDejaLaLista() {
        val g = abrir("2025-S23")
        g.tocar(2)
        // Tapping another day resets the previously white bar to barrablanca, so only one bar
        // stays highlighted.
        g.tocar(0)
        val normal = ContextCompat.getColor(g, R.color.barrablanca)
        assertEquals(listOf(Color.WHITE, normal, normal), (0..2).map { g.grafica.getBar(it).barColor })
        assertTrue(textos(g.findViewById(R.id.recyclerViajes)).contains("Blvd. Independencia 3500"))
        // Day 1 has no data (its bar is 0). Tapping it leaves the previous day's list in place
        // instead of clearing it.
        g.tocar(1)
        assertTrue(textos(g.findViewById(R.id.recyclerViajes)).contains("Blvd. Independencia 3500"))
    }

    @Test
    fun semanaSinGananciasNoTieneBarras() {
        // Creates a week document with a zero total, so the screen has a range to show but nothing
        // to chart.
        FirebaseFirestore.getInstance().document("Conductores/conductorSeed01/GananciaSemanal/2025-S24").set(mapOf(
            "totalGanancia" to 0, "fechaInicio" to Timestamp(Date(1749448800000)), "fechaFin" to Timestamp(Date(1750053599000))))
        val g = abrir("2025-S24")
        assertEquals(listOf("$0.00", "09/06/2025 - 15/06/2025"), listOf(g.texto(R.id.lblTotalGanancia), g.texto(R.id.lblSelecciona)))
        // With nothing to chart, the chart gets no bar children at all, and the message label is
        // shown instead.
        assertEquals(listOf(0, View.VISIBLE), listOf(g.grafica.childCount, g.findViewById<View>(R.id.lblMensaje).visibility))
    }

    @Test
    fun filtroEligeSemanaDelAnioYVuelveAGanancias() {
        val pantalla = Robolectric.buildActivity(Ganancias::class.java).setup()
        val g = pantalla.get()
        // Tapping the range label starts FiltroSemana. The intent it started is reused to build
        // that screen, so the filter runs with the same extras.
        g.findViewById<View>(R.id.lblSelecciona).performClick()
        val filtro = Robolectric.buildActivity(FiltroSemana::class.java, shadowOf(g).nextStartedActivity).setup().get()
        esperar { true }
        val boton = filtro.findViewById<TextView>(R.id.btnSelectFecha)
        boton.performClick()
        (ShadowDialog.getLatestDialog() as MonthPickerDialog).apply { selectedYear = 2025 }.confirm()
        val semanas = filtro.findViewById<RecyclerView>(R.id.recyclerSemanas)
        // Waits for both the adapter count and a laid-out child, because textos reads the views,
        // not the adapter's data.
        esperar { semanas.adapter?.itemCount == 1 && semanas.childCount == 1 }
        assertEquals("Año: 2025", boton.text.toString())
        assertEquals(listOf("02-06-2025 - 08-06-2025", "$120.64"), textos(semanas))

        // Choosing a week finishes the filter, and the earnings screen redraws seven bars for that
        // week.
        semanas.getChildAt(0).performClick()
        esperar { true }
        assertTrue(filtro.isFinishing)
        assertEquals("$120.64", g.texto(R.id.lblTotalGanancia))
        assertEquals(7, g.grafica.childCount)
        // Closing the screen leaves the event bus.
        pantalla.pause().stop().destroy()
        assertFalse(EventBus.getDefault().isRegistered(g))
    }
}
