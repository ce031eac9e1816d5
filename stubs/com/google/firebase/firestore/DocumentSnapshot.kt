// Stand-in for Firestore's DocumentSnapshot, QueryDocumentSnapshot and QuerySnapshot (copies of stored data).
package com.google.firebase.firestore


/** A document's contents at one moment; [exists] is false for a missing document. */
open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val fields: Map<String, Any?>?
) {
    val id: String get() = reference.id

    /** The fields, or null when the document does not exist (same as [getData]). */
    @get:JvmName("dataProperty")
    val data: Map<String, Any>? get() = getData()

    fun exists(): Boolean = fields != null

    @Suppress("UNCHECKED_CAST")
    fun getData(): Map<String, Any>? = fields?.let { Values.copyMap(it) as Map<String, Any> }

    fun contains(field: String): Boolean = fields != null && Values.hasField(fields, field)

    /** The value at a dotted field path, or null. */
    fun get(field: String): Any? = fields?.let { Values.copy(Values.getField(it, field)) }

    fun getString(field: String): String? = typed(field)

    fun getBoolean(field: String): Boolean? = typed(field)

    /** The document mapped onto a new [valueType] (see DocumentMapper), or null when it does not exist. */
    fun <T> toObject(valueType: Class<T>): T? = fields?.let { DocumentMapper.toObject(Values.copyMap(it), valueType) }

    private inline fun <reified T> typed(field: String): T? {
        val value = get(field) ?: return null
        return value as? T ?: throw RuntimeException(
            "Field '$field' is not a ${T::class.java.simpleName}, but a ${value.javaClass.simpleName}"
        )
    }

    override fun toString(): String = "DocumentSnapshot{key=${reference.path}, data=$fields}"
}

/** A snapshot of a document that a query returned; it always exists. */
class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Map<String, Any?>) :
    DocumentSnapshot(reference, fields)

/** The result of a query: its documents, ordered by id. */
class QuerySnapshot internal constructor(val query: Query, private val docs: List<QueryDocumentSnapshot>) :
    Iterable<QueryDocumentSnapshot> {

    val documents: List<DocumentSnapshot> get() = docs

    val isEmpty: Boolean get() = docs.isEmpty()

    fun size(): Int = docs.size

    override fun iterator(): Iterator<QueryDocumentSnapshot> = docs.iterator()

    fun <T> toObjects(clazz: Class<T>): List<T> = docs.map { DocumentMapper.toObject(it.getData()!!, clazz) }

    internal companion object {
        fun of(firestore: FirebaseFirestore, query: Query, rows: List<Pair<String, Map<String, Any?>>>) =
            QuerySnapshot(query, rows.map { (path, data) -> QueryDocumentSnapshot(firestore.document(path), data) })
    }
}
