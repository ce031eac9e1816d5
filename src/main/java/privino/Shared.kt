/*
 * Writes driver state to the private "infoDriver" SharedPreferences: the current trip id and
 * in-trip flag, or the online flag. Each write uses apply, so it is stored asynchronously.
 */
package privino

import android.app.Activity
import android.content.Context
import android.util.Log

/*Proceso para compartir la informacion de que estamos online al resto de activities*/
class Shared {

    fun sharedEnViaje(viajeId: String?,enViaje: Boolean, activity: Activity?){
        // With a null activity only an error is logged and nothing is stored.
        activity?.let {
            val shared = it.getSharedPreferences("infoDriver",Context.MODE_PRIVATE).edit()
            shared.putString("viajeId",viajeId)
            shared.putBoolean("enViaje",enViaje)
            shared.apply()
        } ?: Log.e("ERROR","NO HAY ACTIVITY AHH!")
    }

    fun sharedOnline(applicationContext: Context, isOnline: Boolean) {
        val shared = applicationContext.getSharedPreferences("infoDriver",Context.MODE_PRIVATE).edit()
        shared.putBoolean("onLine",isOnline)
        shared.apply()
    }
}
