/*
 * Holds one week's earnings: two totals, start and end dates, a map of values keyed by string, and
 * the weekly maximum both plain and discounted.
 */
package ganancias

import java.util.Date
import java.util.HashMap

class GananciaSemanal {
    var total = 0.0
        get() = field
        set(total) {
            field = total
        }
    var totalGanancia = 0.0
        get() = field
        set(totalGanancia) {
            field = totalGanancia
        }
    lateinit var fechaInicio: Date
    lateinit var fechaFin: Date
    /**
     * This stays null until it is assigned.
     */
    var ganancias: HashMap<String, Any>? = null

    var maximaGananciaSemanal = 0.0
    var maximaGananciaSemanalDescontada = 0.0
}
