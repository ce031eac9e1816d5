/*
 * Opens AcercaDe under Robolectric. It checks that the title beside the back button uses the app's
 * light font, loaded through Calligraphy's TypefaceUtils, and that tapping back finishes the
 * screen.
 */
package acerca_de

import android.view.View
import android.widget.TextView
import io.github.inflationx.calligraphy3.TypefaceUtils
import mx.honeymustard.appzounydriver.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import soporte.iniciarStandIns

@RunWith(RobolectricTestRunner::class)
class AcercaDeTest {

    @Test
    fun abreConLaFuenteDeLaAppYRegresarLaCierra() {
        iniciarStandIns()
        val pantalla = Robolectric.buildActivity(AcercaDe::class.java).setup().get()
        // The title is located by position: it is the child at index 1 of the back button's
        // parent.
        val titulo = (pantalla.findViewById<View>(R.id.imbBack).parent as android.view.ViewGroup).getChildAt(1) as TextView
        assertSame(TypefaceUtils.load(pantalla.assets, "font/nunito-light.ttf"), titulo.typeface)
        pantalla.findViewById<View>(R.id.imbBack).performClick()
        assertTrue(pantalla.isFinishing)
    }
}
