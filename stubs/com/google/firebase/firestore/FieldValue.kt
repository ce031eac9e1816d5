// Stand-in for Firestore's FieldValue sentinels (only serverTimestamp is used).
package com.google.firebase.firestore

import com.google.firebase.Timestamp

/** A sentinel written in place of a value; the store resolves it when the write is made. */
abstract class FieldValue internal constructor() {

    internal abstract fun resolve(): Any?

    private object ServerTimestampValue : FieldValue() {
        override fun resolve(): Any = Timestamp.now()
    }

    companion object {
        /** Replaced by the current time (a Timestamp) when written. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestampValue
    }
}
