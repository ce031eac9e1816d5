/*
 * Holds success and failure counts, which are 0 unless passed to the second constructor or
 * assigned.
 */
package modelo

class RespuestaNTF {
    var success = 0

    var failure = 0

    constructor() {}

    constructor(success: Int, failure: Int) {
        this.success = success
        this.failure = failure
    }
}
