/*
 * Latitude and longitude held as strings, empty until set.
 */
package privino

class Location {

    var lat = ""

    var lng = ""
}
