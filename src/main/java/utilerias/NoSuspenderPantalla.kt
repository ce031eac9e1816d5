package utilerias

import android.app.Activity
import android.view.WindowManager

/** Mantiene la pantalla encendida mientras la actividad está visible. */
class NoSuspenderPantalla {

    fun wakeUpLock(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
