/*
 * LocationUpdatesService sets this flag true when it starts asking for locations and false when it
 * stops or lacks permission, so the value outlives the service.
 */
package service_location

import android.content.Context
import android.preference.PreferenceManager

/** Guarda en las preferencias por defecto si se están pidiendo actualizaciones de ubicación. */
object Utils {
    const val KEY_REQUESTING_LOCATION_UPDATES = "requesting_location_updates"

    /**
     * Returns false when the key was never written.
     */
    fun requestingLocationUpdates(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false)
    }

    fun setRequestingLocationUpdates(context: Context, requestingLocationUpdates: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
            .apply()
    }
}
