/*
 * Root of a parsed directions reply, holding its list of Routes.
 */
package privino

import java.util.ArrayList

class GoogleMapDTO {

    var routes = ArrayList<Routes>()
}
