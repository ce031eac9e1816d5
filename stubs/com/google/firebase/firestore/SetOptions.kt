// Stand-in for Firestore's SetOptions (only merge()).
package com.google.firebase.firestore

/** How set() writes: [merge] keeps the fields that the new data does not name. */
class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        /** set() merges its data into the existing document instead of replacing it. */
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}
