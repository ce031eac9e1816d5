package historial.listado_historial

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Spinner adapter listing the month names of the trip history, starting at Enero.
 */
class AdapterMes(context: Context, meses: ArrayList<String>) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, meses) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
}
