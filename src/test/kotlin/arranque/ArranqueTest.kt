/*
 * Launches Splash and follows the chain of started activities. Each next screen is built from the
 * intent the previous one started, up to five screens, and each one is printed with
 * mostrarPantalla. The test passes when the second screen reached is Login.
 */
package arranque

import android.app.Activity
import login.Login
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import soporte.esperar
import soporte.iniciarStandIns
import soporte.mostrarPantalla
import splash.Splash

/** The start: the app from its launcher with the stand-ins up, printing (and saving) each screen it reaches. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArranqueTest {

    @Test
    fun splashAbreLogin() {
        iniciarStandIns()
        var actual: Activity = Robolectric.buildActivity(Splash::class.java).setup().get()
        val vistas = mutableListOf<String>(actual.javaClass.name)
        mostrarPantalla(actual, 1)
        // The loop ends after five screens, or as soon as the current activity has started
        // nothing.
        while (vistas.size < 5) {
            val intent = shadowOf(actual).nextStartedActivity ?: break
            // The next activity is built from the captured intent itself, so it receives the same
            // extras as in a real launch.
            actual = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup().get()
            esperar { true }
            vistas.add(actual.javaClass.name)
            mostrarPantalla(actual, vistas.size)
        }
        assertEquals(Login::class.java.name, vistas[1])
    }
}
