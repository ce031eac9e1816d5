package service_location

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import mx.honeymustard.common.CommonClass

/**
 * Servicio ligado que pide ubicaciones al LocationManager (GPS y, si está activo, red). Cada
 * ubicación se guarda en CommonClass.lastlocationDriver y se difunde con LocalBroadcastManager
 * (ACTION_BROADCAST, extra EXTRA_LOCATION).
 */
class LocationUpdatesService : Service() {

    private val binder = LocalBinder()
    private var ultimaUbicacion: Location? = null

    /** Un listener por proveedor, registrado y quitado por separado. */
    private val listeners = HashMap<String, LocationListener>()

    private inner class Escucha : LocationListener {
        override fun onLocationChanged(location: Location) {
            nuevaUbicacion(location)
        }

        // Obligatorios antes de Android 10/11, donde no tienen implementación por defecto
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    inner class LocalBinder : Binder() {
        fun getService(): LocationUpdatesService = this@LocationUpdatesService
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onDestroy() {
        quitarListeners()
        super.onDestroy()
    }

    /**
     * Empieza a pedir ubicaciones. El servicio también se inicia (no sólo se liga) para seguir
     * activo al desligarse la actividad; removeLocationUpdates lo detiene.
     */
    fun requestLocationUpdates() {
        Utils.setRequestingLocationUpdates(this, true)
        try {
            startService(Intent(applicationContext, LocationUpdatesService::class.java))
        } catch (e: IllegalStateException) {
            Log.e(TAG, "No se pudo iniciar el servicio", e)
        }
        try {
            val manager = locationManager()
            var ultimaConocida: Location? = null
            for (proveedor in proveedores(manager)) {
                val listener = listeners.getOrPut(proveedor) { Escucha() }
                manager.requestLocationUpdates(proveedor, INTERVALO_MS, 0f, listener, Looper.getMainLooper())
                val conocida = manager.getLastKnownLocation(proveedor)
                if (conocida != null && (ultimaConocida == null || conocida.time > ultimaConocida.time)) {
                    ultimaConocida = conocida
                }
            }
            ultimaConocida?.let { nuevaUbicacion(it) }
        } catch (e: SecurityException) {
            Utils.setRequestingLocationUpdates(this, false)
            Log.e(TAG, "Sin permiso de ubicación", e)
        }
    }

    /** Deja de pedir ubicaciones, limpia la bandera y detiene el servicio. */
    fun removeLocationUpdates() {
        quitarListeners()
        Utils.setRequestingLocationUpdates(this, false)
        stopSelf()
    }

    private fun quitarListeners() {
        val manager = locationManager()
        for (listener in listeners.values) manager.removeUpdates(listener)
        listeners.clear()
    }

    private fun locationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** GPS si el dispositivo lo tiene, y la red si está activa. */
    private fun proveedores(manager: LocationManager): List<String> {
        val lista = ArrayList<String>()
        val todos = manager.allProviders
        if (todos.contains(LocationManager.GPS_PROVIDER)) lista.add(LocationManager.GPS_PROVIDER)
        if (todos.contains(LocationManager.NETWORK_PROVIDER) &&
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        ) lista.add(LocationManager.NETWORK_PROVIDER)
        return lista
    }

    private fun nuevaUbicacion(location: Location) {
        if (!esMejor(location, ultimaUbicacion)) return
        ultimaUbicacion = location
        CommonClass.lastlocationDriver = location
        val intent = Intent(ACTION_BROADCAST)
        intent.putExtra(EXTRA_LOCATION, location)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Con GPS y red a la vez, una ubicación de red menos precisa no reemplaza a una de GPS reciente.
     */
    private fun esMejor(nueva: Location, anterior: Location?): Boolean {
        if (anterior == null) return true
        if (nueva.provider == anterior.provider) return true
        if (nueva.time - anterior.time > 2 * INTERVALO_MS) return true
        return nueva.accuracy <= anterior.accuracy
    }

    companion object {
        private const val TAG = "LocationUpdatesService"
        private const val PACKAGE_NAME =
            "com.google.android.gms.location.sample.locationupdatesforegroundservice"
        const val ACTION_BROADCAST = "$PACKAGE_NAME.broadcast"
        const val EXTRA_LOCATION = "$PACKAGE_NAME.location"
        /** Intervalo pedido entre ubicaciones. */
        const val INTERVALO_MS = 5000L
    }
}
