package soporte

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.paperdb.Paper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standins.StandIns
import java.io.File

/** The app with every stand-in started on the seed, and Paper empty. */
fun iniciarStandIns(): Application {
    val app = RuntimeEnvironment.getApplication()
    StandIns.start(app)
    Paper.init(app)
    Paper.book().destroy()
    return app
}

/** Runs the main looper until [condicion] holds, letting background threads (HTTP, AsyncTask) finish. */
fun esperar(segundos: Int = 10, condicion: () -> Boolean) {
    val fin = System.currentTimeMillis() + segundos * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicion()) return
        if (System.currentTimeMillis() > fin) throw AssertionError("La condición no se cumplió en $segundos s")
        Thread.sleep(20)
    }
}

/** The texts of every visible TextView (buttons included) under [vista]. */
fun textos(vista: View): List<String> = when {
    vista.visibility != View.VISIBLE -> emptyList()
    vista is TextView -> listOf(vista.text.toString())
    vista is ViewGroup -> (0 until vista.childCount).flatMap { textos(vista.getChildAt(it)) }
    else -> emptyList()
}

/** Prints the screen of [activity] (its class and texts) and saves it as target/screens/<n>-<Activity>.png. */
fun mostrarPantalla(activity: Activity, numero: Int) {
    val raiz = activity.window.decorView
    println("== Pantalla $numero: ${activity.javaClass.name}")
    textos(raiz).filter { it.isNotBlank() }.forEach { println("   $it") }
    try {
        val bitmap = Bitmap.createBitmap(maxOf(raiz.width, 1), maxOf(raiz.height, 1), Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(bitmap))
        val archivo = File("target/screens/$numero-${activity.javaClass.simpleName}.png")
        archivo.parentFile.mkdirs()
        archivo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    } catch (e: Throwable) {
        println("   (sin imagen: ${e.message})")
    }
}
