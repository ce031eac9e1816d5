package modelo

class Configuracion{
    /**
     * Defaults; toObject replaces each one present in the configuration document.
     */
    var segundosEsperaViaje:Int = 15
    var notificacionProximoLlegada:Int = 100
    var notificacionLlegada:Int = 30
    var rangoBusqueda:Int = 5000
    var radioFinalizacion:Int = 500
}
