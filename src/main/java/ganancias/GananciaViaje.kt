package ganancias

class GananciaViaje {
    lateinit var id: String
    var ganancia: Double = 0.0 // Ganancia del viaje
    /**
     * Must be set before the adapter binds this entry, or reading it throws.
     */
    lateinit var destino: String
}
