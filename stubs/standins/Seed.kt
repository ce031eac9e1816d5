// Stand-in seed loader: reads the test data file (auth users, Firestore documents) shared by the stand-ins.
package standins

import com.google.firebase.Timestamp
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeParseException

/**
 * The seed file: { "auth": [ {uid, email, password, phone} ], "firestore": { "Coll/Doc": {fields} } }.
 * In field values {"__timestamp": "ISO-8601"} is a Timestamp, {"__geopoint": [lat, lng]} a GeoPoint and
 * {"__archivo": "object/path.ext"} the Storage stand-in's download URL of that object, which holds stubs/archivos/archivo.ext.
 */
object Seed {

    /** The seed file: system property "seed", else stubs/seed.json (relative to the working directory). */
    fun path(): String = System.getProperty("seed") ?: "stubs/seed.json"

    /** The file parsed into plain maps, lists, Strings, Booleans, Longs (whole numbers) and Doubles; empty if there is no file. */
    @Suppress("UNCHECKED_CAST")
    fun json(): Map<String, Any?> {
        val file = File(path())
        if (!file.exists()) return emptyMap()
        val root = file.reader(Charsets.UTF_8).use { JsonParser.parseReader(it) }
        return plain(root) as? Map<String, Any?> ?: throw IllegalArgumentException("Seed file ${path()} is not a JSON object")
    }

    /** The stored objects the seed names ({"__archivo": path}), each with the file it holds. */
    fun files(): Map<String, File> = LinkedHashMap<String, File>().also { collect(json()["firestore"], it) }

    private fun collect(raw: Any?, files: MutableMap<String, File>) {
        val path = (raw as? Map<*, *>)?.takeIf { it.size == 1 }?.get("__archivo")?.toString()
        when {
            path != null -> files[path] = File("stubs/archivos/archivo." + path.substringAfterLast('.'))
            raw is Map<*, *> -> raw.values.forEach { collect(it, files) }
            raw is List<*> -> raw.forEach { collect(it, files) }
        }
    }

    /** Converts a seed value to the value Firestore would store. */
    fun value(raw: Any?): Any? = when (raw) {
        null, is String, is Boolean -> raw
        is Number -> number(raw.toString())
        is Map<*, *> -> special(raw) ?: raw.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k.toString() to value(v) }
        is List<*> -> raw.mapTo(ArrayList()) { value(it) }
        else -> raw
    }

    private fun special(map: Map<*, *>): Any? {
        if (map.size != 1) return null
        map["__timestamp"]?.let { return instant(it.toString()).let { t -> Timestamp(t.epochSecond, t.nano) } }
        map["__geopoint"]?.let {
            val pair = it as? List<*> ?: throw IllegalArgumentException("__geopoint needs [lat, lng], got $it")
            require(pair.size == 2) { "__geopoint needs [lat, lng], got $it" }
            return GeoPoint((pair[0] as Number).toDouble(), (pair[1] as Number).toDouble())
        }
        map["__archivo"]?.let { return FirebaseStorage.getInstance().reference.child(it.toString()).uri.toString() }
        return null
    }

    /** ISO-8601 with an offset ("2025-06-02T15:30:00Z"); without one it is taken as UTC; a bare date is its UTC midnight. */
    private fun instant(text: String): Instant =
        try {
            OffsetDateTime.parse(text).toInstant()
        } catch (e: DateTimeParseException) {
            if ('T' in text) LocalDateTime.parse(text).toInstant(ZoneOffset.UTC)
            else LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC)
        }

    /** Whole-number text becomes a Long, any other number a Double. */
    private fun number(text: String): Any =
        if (text.any { it == '.' || it == 'e' || it == 'E' }) text.toDouble() else text.toLongOrNull() ?: text.toDouble()

    private fun plain(element: JsonElement): Any? = when {
        element.isJsonNull -> null
        element is JsonObject -> element.entrySet().associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k to plain(v) }
        element is JsonArray -> element.mapTo(ArrayList()) { plain(it) }
        else -> {
            val primitive = element.asJsonPrimitive
            when {
                primitive.isBoolean -> primitive.asBoolean
                primitive.isNumber -> number(primitive.asString)
                else -> primitive.asString
            }
        }
    }
}
