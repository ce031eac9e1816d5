/*
 * A message payload with a recipient, a priority and two string maps; each constructor sets a
 * subset of these and leaves the rest null.
 */
package modelo

class DatosMensaje {
    var to: String? = null
    var priority: String? = null
    var data: Map<String, String>? = null
    var notification: Map<String, String>? = null

    constructor()

    /**
     * Leaves priority and notification null.
     */
    constructor(to: String?, data: Map<String, String>?) {
        this.to = to
        this.data = data
    }

    constructor(to: String?, data: Map<String, String>?, priority: String?, notification: Map<String, String>?) {
        this.to = to
        this.data = data
        this.priority = priority
        this.notification = notification
    }
}
