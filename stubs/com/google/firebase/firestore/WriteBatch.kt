// Stand-in for Firestore's WriteBatch and Transaction: writes collected and applied together.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

/** Writes collected and applied all together by [commit]. */
class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {

    private val writes = ArrayList<Write>()
    private var committed = false

    fun set(documentRef: DocumentReference, data: Map<out String?, Any?>): WriteBatch =
        add(Write.SetDoc(documentRef.path, Values.encodeMap(data)))

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): WriteBatch =
        add(Write.update(documentRef.path, field, value, moreFieldsAndValues))

    fun update(documentRef: DocumentReference, data: Map<out String?, Any?>): WriteBatch =
        add(Write.update(documentRef.path, data))

    fun delete(documentRef: DocumentReference): WriteBatch = add(Write.DeleteDoc(documentRef.path))

    /** Applies every write, or none if one is refused (an update of a missing document). */
    fun commit(): Task<Void> {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        committed = true
        return firestore.write(writes)
    }

    private fun add(write: Write): WriteBatch {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        writes.add(write)
        return this
    }
}

/** The reads and writes of one runTransaction call; writes are applied when the function returns. */
class Transaction internal constructor(private val firestore: FirebaseFirestore) {

    internal val writes = ArrayList<Write>()

    /** The code run by FirebaseFirestore.runTransaction; its return value becomes the Task's result. */
    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult?
    }

    fun get(documentRef: DocumentReference): DocumentSnapshot =
        DocumentSnapshot(documentRef, firestore.read(documentRef.path))

    fun set(documentRef: DocumentReference, data: Map<out String?, Any?>): Transaction =
        also { writes.add(Write.SetDoc(documentRef.path, Values.encodeMap(data))) }

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): Transaction =
        also { writes.add(Write.update(documentRef.path, field, value, moreFieldsAndValues)) }

    fun update(documentRef: DocumentReference, data: Map<out String?, Any?>): Transaction =
        also { writes.add(Write.update(documentRef.path, data)) }

    fun delete(documentRef: DocumentReference): Transaction = also { writes.add(Write.DeleteDoc(documentRef.path)) }
}
