/*
 * Holds one day's trips for the sectioned recycler; getChildItems returns childList, and
 * sectionText carries the day label.
 */
package historial.listado_historial

import com.intrusoft.sectionedrecyclerview.Section

import modelo.Viaje

class SectionHeader(var childList: List<Viaje>,
                    var sectionText: String,
                    var fecha: String) : Section<Viaje> {

    override fun getChildItems(): List<Viaje> {
            return childList
        }

}
