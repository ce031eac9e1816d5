/*
 * Holds one earnings total, its date range, an id and a week number.
 */
package ganancias

import java.util.Date

class Ganancia {
    var total = 0.0
    lateinit var fechaInicio: Date
    lateinit var fechaFin: Date
    lateinit var id_ganancia: String
    var semana: Int = 0
}
