package modelo

class Configuracion{
    /**
     * These are read-only constants per instance; changing a value means editing this class.
     */
    val segundosEsperaViaje:Int = 15
    val notificacionProximoLlegada:Int = 100
    val notificacionLlegada:Int = 30
    val rangoBusqueda:Int = 5000
    val radioFinalizacion:Int = 500
}
