package modelo

/**
 * A rider (passenger) document. Its fields mirror Driver: rating holds the running sum of the
 * ratings and viajes_calificados how many trips were rated.
 */
class Rider {
    var nombre: String? = null
    var apellidoPaterno: String? = null
    var foto_perfil: String? = null
    var celular: String? = null
    var correo: String? = null
    var token: String? = null
    var plataforma: String? = null
    var rating = 0
    var viajes_calificados = 0

    /**
     * Firestore needs this no-arg constructor to map documents.
     */
    constructor() {}

}
