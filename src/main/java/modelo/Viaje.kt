package modelo

import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.ServerTimestamp
import java.io.Serializable
import java.util.Date

/**
 * Firestore's toObject needs the no-argument constructor below and writable properties. The
 * lateinit fields stay unset until a document or a constructor fills them, and reading one earlier
 * throws.
 */
class Viaje : Serializable {
    // DATOS BÁSICOS DEL VIAJE
    var documentId: String? = null
    var pasajeroID: String? = null
    var conductorID: String? = null

    // COORDENADAS DE ORIGEN Y DESTINO
    var coordenadaInicioViaje: GeoPoint? = null // Coordenada de inicio del viaje
    /**
     * Only the nine-argument constructor assigns this, together with status and the origin.
     */
    lateinit var coordenadasDestinoPasajero: GeoPoint // Coordenadas del destino
    var coordenadaFinViaje: GeoPoint? = null // Coordenada al finalizar el viaje
    var coordenadasSolicitud: GeoPoint? = null // Coordenadas de la solicitud
    var coordenadaCancelacion: GeoPoint? = null // Coordenada de la cancelación

    lateinit var status: String // Estado del viaje
    var cancelo: String? = null // Quién canceló el viaje
    var ubicacionCalle: String? = null
    var destinoCalle: String? = null
    lateinit var coordenadasOrigenPasajero: GeoPoint
    var destinoPasajero: String? = null
    var ubicacionPasajero: String? = null
    var ratingCliente = 0


    // MARCA TIEMPOS DE ESTOS EVENTOS EN EL FIREBASE
    // INICIO, FIN Y FECHA_REGISTRO
    @ServerTimestamp
    var fecha_registro: Date? = null // Fecha y hora del registro
    var horaCancelacion: Date? = null // Hora de cancelación del viaje

    @ServerTimestamp
    var inicioViaje: Date? = null // Hora de inicio del viaje

    @ServerTimestamp
    var finViaje: Date? = null // Hora de finalización del viaje
    var base: Double = 0.0 // Base para el cálculo de la tarifa


    /**
     * Code outside this class cannot assign it.
     */
    var infoConductor: Map<String, Any>? = null // Información del conductor
        private set
    var infoPasajero: Map<String, Any>? = null // Información del pasajero
        private set
    var kmReal = 0.0 // Distancia real del viaje
    var km_estimado = 0.0 // Distancia estimada del viaje
    var total_minutos = 0 // Total de minutos del viaje
    var costoAproximado: Double = 0.0
    var tarifa_km = 0.0 // Tarifa por kilómetro
    var tarifa_minuto = 0.0 // Tarifa por minuto
    var total = 0.0 // Total del viaje
    var totalGanancia: Double = 0.0 // Ganancia total del viaje
    var porcentaje_ganancia_conductor = 0.0 // Porcentaje de ganancia del conductor
    var placa: String? = null // Placa del vehículo
    var segundaTarifa = 0.0
    var totalKM = 0.0
    var direccionFinViaje: String? = null
    var isEscuchandoCancelado = false
    var transaccion_id: String? = null
    var id_viaje: String? = null
    var comentariosAlConductor: String? = null
    var comentariosAlPasajero: String? = null
    var direccionFinVaiajeCalle: String? = null
    var modelo: String? = null
    var nombre_conductor: String? = null
    var marca: String? = null
    var nombre_pasajero: String? = null
    var isFinDentroRadio = false

    var ratingConductor: Long = 0


    // Constructor sin argumentos
    constructor()

    // Constructor con parámetros para inicializar el objeto manualmente
    constructor(
        pasajeroID: String?,
        conductorID: String?,
        status: String,
        coordenadasOrigenPasajero: GeoPoint,
        coordenadasDestinoPasajero: GeoPoint,
        destinoPasajero: String?,
        ubicacionPasajero: String?,
        ratingCliente: Int,
        ratingConductor: Long
    ) {
        this.pasajeroID = pasajeroID
        this.conductorID = conductorID
        this.status = status
        this.coordenadasOrigenPasajero = coordenadasOrigenPasajero
        this.coordenadasDestinoPasajero = coordenadasDestinoPasajero
        this.destinoPasajero = destinoPasajero
        this.ubicacionPasajero = ubicacionPasajero
        this.ratingCliente = ratingCliente
        this.ratingConductor = ratingConductor
    }

    /**
     * Leaves status and both passenger coordinates unset.
     */
    constructor(pasajeroID: String?) {
        this.pasajeroID = pasajeroID
    }
}
