package soporte

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.paperdb.Paper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import service_location.LocationUpdatesService
import standins.StandIns
import java.io.File
import java.time.Duration

/**
 * The app with every stand-in started on the seed, and Paper empty; its sounds (res/raw) play as on a
 * device, 3 s each (the media shadow doubles a looping sound's events at each loop, so a short one floods the looper).
 */
fun iniciarStandIns(): Application {
    val app = RuntimeEnvironment.getApplication()
    StandIns.start(app)
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
    Paper.init(app)
    Paper.book().destroy()
    return app
}

/**
 * The device as the driver's screens need it: location allowed, a GPS fix at [lat], [lon], and
 * LocationUpdatesService bound the way a device binds it (its binder, connected at once).
 */
fun ubicarConductor(app: Application, lat: Double = 25.544, lon: Double = -103.419): LocationUpdatesService {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
    }
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    val servicio = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, LocationUpdatesService::class.java), servicio.onBind(Intent())
    )
    shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
    return servicio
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

/** Frames then come only as the clock moves: a spinner left showing would keep the looper's idle() busy for ever. */
fun pausarCuadros() = ShadowChoreographer.setPaused(true)

/** With frames paused, moves the clock 100 ms a step until [dialogo] closes. */
fun esperarCierre(dialogo: Dialog) = esperar { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); !dialogo.isShowing }

/** The texts of every visible TextView (buttons included) under [vista]. */
fun textos(vista: View): List<String> = when {
    vista.visibility != View.VISIBLE -> emptyList()
    vista is TextView -> listOf(vista.text.toString())
    vista is ViewGroup -> (0 until vista.childCount).flatMap { textos(vista.getChildAt(it)) }
    else -> emptyList()
}

/** Waits until [lista] has [n] rows laid out; the non-blank texts of each row, joined by "|". */
fun filas(lista: RecyclerView, n: Int): List<String> {
    esperar { lista.adapter?.itemCount == n && lista.childCount == n }
    return (0 until n).map { textos(lista.getChildAt(it)).filter { it.isNotBlank() }.joinToString("|") }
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
