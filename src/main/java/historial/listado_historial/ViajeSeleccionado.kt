package historial.listado_historial

/**
 * Reports the trip tapped in the history: its day section, its place in that section and its
 * status.
 */
interface ViajeSeleccionado {
    fun viajeSeleccionado(parentPos: Int, childPos: Int, status: String)
}
