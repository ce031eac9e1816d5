package utilerias

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

/** Al crearse deja transparente la barra de estado de la actividad; el contenido pasa por debajo. */
class TransparentStatusBar(activity: Activity) {
    init {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
    }
}
