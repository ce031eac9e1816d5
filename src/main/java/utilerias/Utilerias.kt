package utilerias

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

class Utilerias {

    /** true si la app con ese paquete está instalada. */
    fun isPackageExisted(packageName: String, context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** Abre la ficha de la app en la Play Store; sin la app de la tienda, la abre en el navegador. */
    fun abrirplayStore(context: Context, packageName: String) {
        try {
            context.startActivity(intentVer(context, "market://details?id=$packageName"))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(intentVer(context, "https://play.google.com/store/apps/details?id=$packageName"))
        }
    }

    private fun intentVer(context: Context, url: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Fuera de una actividad hace falta una tarea nueva
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }
}
