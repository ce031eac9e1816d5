package historial.listado_historial

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Spinner adapter listing the years of the trip history.
 */
class AdapterAnioMes(context: Context, anios: ArrayList<Int>) :
    ArrayAdapter<Int>(context, android.R.layout.simple_spinner_item, anios) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
}
