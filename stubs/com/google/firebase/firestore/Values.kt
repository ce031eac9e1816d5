// Stand-in helper for Firestore: value normalization, field paths and resource paths of the in-memory store.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Date

/** How the in-memory store keeps values: whole numbers as Long, decimals as Double, Date as Timestamp, maps and lists copied. */
internal object Values {

    private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    private val random = java.security.SecureRandom()

    /** Converts a value written by the app into its stored form; FieldValue sentinels are resolved. */
    fun encode(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Timestamp, is GeoPoint, is DocumentReference -> value
        is Double, is Float -> (value as Number).toDouble()
        is Number -> value.toLong()
        is Char -> value.toString()
        is Date -> Timestamp(value)
        is FieldValue -> value.resolve()
        is Enum<*> -> value.name
        is Map<*, *> -> encodeMap(value)
        is Collection<*> -> value.mapTo(ArrayList()) { encode(it) }
        is Array<*> -> value.mapTo(ArrayList()) { encode(it) }
        else -> throw IllegalArgumentException("Unsupported value type: ${value.javaClass.name}")
    }

    fun encodeMap(map: Map<*, *>): LinkedHashMap<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        for ((k, v) in map) out[k.toString()] = encode(v)
        return out
    }

    /** A deep copy of a stored value, so readers never share the store's maps and lists. */
    fun copy(value: Any?): Any? = when (value) {
        is Map<*, *> -> copyMap(value)
        is List<*> -> value.mapTo(ArrayList()) { copy(it) }
        else -> value
    }

    fun copyMap(map: Map<*, *>): LinkedHashMap<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        for ((k, v) in map) out[k.toString()] = copy(v)
        return out
    }

    /** Reads a dotted field path ("a.b.c") from nested maps; null when any part is missing. */
    fun getField(data: Map<String, Any?>, fieldPath: String): Any? {
        var current: Any? = data
        for (part in fieldPath.split('.')) {
            current = (current as? Map<*, *>)?.get(part) ?: return null
        }
        return current
    }

    fun hasField(data: Map<String, Any?>, fieldPath: String): Boolean {
        val parts = fieldPath.split('.')
        var current: Map<*, *> = data
        for (part in parts.dropLast(1)) current = current[part] as? Map<*, *> ?: return false
        return current.containsKey(parts.last())
    }

    /** Writes an already encoded value at a dotted field path, creating (or replacing non-map) parents. */
    @Suppress("UNCHECKED_CAST")
    fun setField(data: MutableMap<String, Any?>, fieldPath: String, value: Any?) {
        val parts = fieldPath.split('.')
        require(parts.none { it.isEmpty() }) { "Invalid field path: '$fieldPath'" }
        var current = data
        for (part in parts.dropLast(1)) {
            val next = current[part] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { current[part] = it }
            current = next
        }
        current[parts.last()] = value
    }

    /** Merges encoded [data] into [target]: nested maps are merged key by key, other values replaced. */
    @Suppress("UNCHECKED_CAST")
    fun merge(target: LinkedHashMap<String, Any?>, data: Map<String, Any?>): LinkedHashMap<String, Any?> {
        for ((key, value) in data) {
            val old = target[key]
            target[key] = if (value is Map<*, *> && old is LinkedHashMap<*, *>) {
                merge(old as LinkedHashMap<String, Any?>, value as Map<String, Any?>)
            } else {
                value
            }
        }
        return target
    }

    /** Firestore equality for query filters: numbers compare by value, everything else with equals. */
    fun same(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    /** Splits a slash path into its segments, ignoring leading, trailing and doubled slashes. */
    fun segments(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

    fun collectionPath(path: String): String {
        val parts = segments(path)
        require(parts.size % 2 == 1) { "Invalid collection reference. Collection references must have an odd number of segments, but $path has ${parts.size}" }
        return parts.joinToString("/")
    }

    fun documentPath(path: String): String {
        val parts = segments(path)
        require(parts.isNotEmpty() && parts.size % 2 == 0) { "Invalid document reference. Document references must have an even number of segments, but $path has ${parts.size}" }
        return parts.joinToString("/")
    }

    /** A new random 20-character document id. */
    fun autoId(): String = buildString { repeat(20) { append(ID_CHARS[random.nextInt(ID_CHARS.length)]) } }
}
