package mx.honeymustard.common

import android.location.Location

/**
 * Nombres de colecciones de Firestore, claves de Paper y ajustes de los servicios externos. Cada
 * nombre se lee como propiedad (CommonClass().VIAJES) y, donde el código lo pide, también como
 * getter (CommonClass().getVIAJES()).
 */
class CommonClass {
    @JvmField val CONDUCTORES = "Conductores"
    @JvmField val CONDUCTORESACTIVOS = "ConductoresActivos"
    @JvmField val PASAJEROS = "Pasajeros"
    @JvmField val VIAJES = "Viajes"
    @JvmField val AUTOS = "Autos"
    @JvmField val DOCUMENTACION_VEHICULAR = "DocumentacionVehicular"
    @JvmField val DOCUMENTACION_CONDUCTOR = "DocumentacionConductor"
    @JvmField val CATALOGOS = "Catalogos"
    @JvmField val MARCAS = "Marcas"
    @JvmField val COLORES = "Colores"
    @JvmField val PREGUNTAS_CONDUCTOR = "PreguntasConductor"
    @JvmField val TICKETS = "Tickets"
    @JvmField val ALERTAS = "Alertas"

    /** Nombre del campo de la dirección en el documento del conductor. */
    @JvmField val DRIVER_DIRECCION = "direccion"

    /** Claves de Paper del correo y la contraseña recordados. */
    @JvmField val correo = "correo"
    @JvmField val password = "password"

    /** Clave de Google Maps (rutas y mapas estáticos); se toma de KEY_MAPAS al crear la instancia. */
    @JvmField val KEY_DIBUJAR_RUTA: String = KEY_MAPAS

    fun getCONDUCTORES() = CONDUCTORES
    fun getPASAJEROS() = PASAJEROS
    fun getVIAJES() = VIAJES
    fun getCATALOGOS() = CATALOGOS
    fun getMARCAS() = MARCAS
    fun getCOLORES() = COLORES
    fun getKEY_DIBUJAR_RUTA() = KEY_DIBUJAR_RUTA
    fun getCorreo() = correo
    fun getPassword() = password

    companion object {
        /** Última ubicación del conductor; la asigna service_location.LocationUpdatesService. */
        lateinit var lastlocationDriver: Location

        /** Base del envío de notificaciones FCM (legacy). Propiedad del sistema "fcm.url". */
        var URL_FCM: String = System.getProperty("fcm.url") ?: "https://fcm.googleapis.com/"

        /**
         * Servicio de rutas de Google Maps, sin la consulta: la URL se arma como
         * "$URL_DIRECCIONES?origin=...". Propiedad del sistema "directions.url".
         */
        var URL_DIRECCIONES: String =
            System.getProperty("directions.url") ?: "https://maps.googleapis.com/maps/api/directions/json"

        /**
         * Base del servicio web de tickets (registrarTicket). El código no trae su dirección real,
         * así que se da con la propiedad del sistema "ws.tickets"; sin ella apunta a 127.0.0.1, donde
         * la petición falla y CrearTicket muestra su diálogo de error.
         */
        var URL_WS_TICKETS: String = System.getProperty("ws.tickets") ?: "http://127.0.0.1/"

        /** Clave de Google Maps. Propiedad del sistema "maps.key"; vacía si no se da. */
        var KEY_MAPAS: String = System.getProperty("maps.key") ?: ""

        /** Clave de servidor de FCM para el encabezado Authorization. Propiedad "fcm.key". */
        var KEY_FCM: String = System.getProperty("fcm.key") ?: ""
    }
}
