// Stand-in for Firestore's CollectionReference, DocumentReference and Query over the in-memory store.
package com.google.firebase.firestore

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** A query over the documents directly inside one collection. */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>>
) {
    /** Keeps the documents whose [field] (a dotted path) equals [value]. */
    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + (field to Values.encode(value)))

    fun get(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot.of(firestore, this, firestore.run(this)))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watchQuery(this, listener)

    internal fun matches(data: Map<String, Any?>): Boolean =
        filters.all { (field, value) -> Values.hasField(data, field) && Values.same(Values.getField(data, field), value) }
}

/** A collection, named by its full slash path. */
class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) :
    Query(firestore, path, emptyList()) {

    val id: String get() = path.substringAfterLast('/')

    /** A reference to a new document with an auto id. */
    fun document(): DocumentReference = DocumentReference(firestore, "$path/${Values.autoId()}")

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, Values.documentPath("$path/$documentPath"))

    /** Writes [data] to a new auto-id document; the Task holds its reference, or the write's error. */
    fun add(data: Map<out String?, Any?>): Task<DocumentReference> {
        val ref = document()
        val written = ref.set(data)
        return if (written.isSuccessful) Tasks.forResult(ref) else Tasks.forException(written.exception!!)
    }

    override fun toString(): String = "CollectionReference($path)"
}

/** A document, named by its full slash path; it need not exist. */
class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {

    val id: String get() = path.substringAfterLast('/')

    val parent: CollectionReference get() = CollectionReference(firestore, path.substringBeforeLast('/'))

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, Values.collectionPath("$path/$collectionPath"))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.read(path)))

    /** Replaces the whole document with [data]. */
    fun set(data: Map<out String?, Any?>): Task<Void> =
        firestore.write(listOf(Write.SetDoc(path, Values.encodeMap(data))))

    /** With SetOptions.merge(), merges [data] into the document (nested maps too), creating it if missing. */
    fun set(data: Map<out String?, Any?>, options: SetOptions): Task<Void> =
        firestore.write(listOf(Write.SetDoc(path, Values.encodeMap(data), options.merge)))

    /** Sets fields (dotted paths reach into nested maps); fails with NOT_FOUND when the document is missing. */
    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        firestore.write(listOf(Write.update(path, field, value, moreFieldsAndValues)))

    fun update(data: Map<out String?, Any?>): Task<Void> =
        firestore.write(listOf(Write.update(path, data)))

    fun delete(): Task<Void> = firestore.write(listOf(Write.DeleteDoc(path)))

    /** Calls [listener] at once (on the main looper) and again after every change of this document. */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watchDocument(this, listener)

    /** Like [addSnapshotListener], removed by itself when [activity] stops. */
    fun addSnapshotListener(activity: Activity, listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.scopeTo(activity, firestore.watchDocument(this, listener))

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.path == path

    override fun hashCode(): Int = path.hashCode()

    override fun toString(): String = "DocumentReference($path)"
}
