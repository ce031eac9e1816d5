// Stand-in for Firebase Firestore: an in-memory document store, seeded from standins.Seed.
package com.google.firebase.firestore

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import standins.Seed

/**
 * The whole database lives in this one instance: documents keyed by their full slash path
 * ("Conductores/UID/Autos/A1"), each a map of stored values. Writes apply at once; their Tasks
 * are already complete. Snapshot listeners are called on the main looper.
 */
class FirebaseFirestore private constructor() {

    private val lock = Any()
    private val docs = LinkedHashMap<String, LinkedHashMap<String, Any?>>()
    private val watches = ArrayList<Watch>()

    /** Stand-in control: told of each committed change (path, data before, data after), as a back end's triggers are. */
    var onWrite: ((String, Map<String, Any?>?, Map<String, Any?>?) -> Unit)? = null

    /** Stand-in control: the service's rules; a write to a path it refuses fails as a whole with PERMISSION_DENIED. Reset with the seed. */
    var refuses: ((String) -> Boolean)? = null

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(this, Values.collectionPath(collectionPath))

    fun document(documentPath: String): DocumentReference =
        DocumentReference(this, Values.documentPath(documentPath))

    fun batch(): WriteBatch = WriteBatch(this)

    /**
     * Runs [updateFunction] at once on the calling thread with the store locked, then applies the
     * transaction's writes together. The Task holds the function's result, or its exception.
     */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> =
        synchronized(lock) {
            try {
                val transaction = Transaction(this)
                val result = updateFunction.apply(transaction)
                commit(transaction.writes)
                Tasks.forResult(result)
            } catch (e: Exception) {
                Tasks.forException(e)
            }
        }

    internal fun read(path: String): LinkedHashMap<String, Any?>? =
        synchronized(lock) { docs[path]?.let { Values.copyMap(it) } }

    /** The documents directly in [query]'s collection that pass its filters, ordered by id. */
    internal fun run(query: Query): List<Pair<String, LinkedHashMap<String, Any?>>> =
        synchronized(lock) {
            docs.entries
                .filter { parentOf(it.key) == query.collectionPath && query.matches(it.value) }
                .sortedBy { it.key.substringAfterLast('/') }
                .map { it.key to Values.copyMap(it.value) }
        }

    /** Applies [writes] as one unit and returns a completed Task (failed when a write was refused). */
    internal fun write(writes: List<Write>): Task<Void> =
        try {
            commit(writes)
            Tasks.forResult(null)
        } catch (e: FirebaseFirestoreException) {
            Tasks.forException(e)
        }

    /** Applies all [writes] or none: an update of a missing document refuses the whole set. */
    internal fun commit(writes: List<Write>) {
        synchronized(lock) {
            if (writes.any { refuses?.invoke(it.path) == true }) throw FirebaseFirestoreException(
                "PERMISSION_DENIED: Missing or insufficient permissions.", FirebaseFirestoreException.Code.PERMISSION_DENIED
            )
            val staged = LinkedHashMap<String, LinkedHashMap<String, Any?>?>()
            for (write in writes) {
                val current = if (staged.containsKey(write.path)) staged[write.path] else docs[write.path]?.let { Values.copyMap(it) }
                staged[write.path] = when (write) {
                    is Write.SetDoc -> if (write.merge && current != null) Values.merge(current, write.data) else write.data
                    is Write.DeleteDoc -> null
                    is Write.UpdateDoc -> {
                        val doc = current ?: throw FirebaseFirestoreException(
                            "NOT_FOUND: No document to update: ${write.path}", FirebaseFirestoreException.Code.NOT_FOUND
                        )
                        for ((field, value) in write.fields) Values.setField(doc, field, value)
                        doc
                    }
                }
            }
            val before = staged.keys.associateWith { path -> docs[path]?.let { Values.copyMap(it) } }
            for ((path, data) in staged) {
                if (data == null) docs.remove(path) else docs[path] = data
            }
            for (watch in watches.toList()) {
                if (staged.keys.any(watch.covers) && watch.state() != watch.last) watch.push()
            }
            for ((path, data) in staged) onWrite?.invoke(path, before[path], data?.let { Values.copyMap(it) })
        }
    }

    internal fun watchDocument(ref: DocumentReference, listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        watch({ it == ref.path }, { read(ref.path) }, { listener.onEvent(null, it) }) { state ->
            @Suppress("UNCHECKED_CAST")
            listener.onEvent(DocumentSnapshot(ref, state as Map<String, Any?>?), null)
        }

    internal fun watchQuery(query: Query, listener: EventListener<QuerySnapshot>): ListenerRegistration =
        watch({ parentOf(it) == query.collectionPath }, { run(query) }, { listener.onEvent(null, it) }) { state ->
            @Suppress("UNCHECKED_CAST")
            listener.onEvent(QuerySnapshot.of(this, query, state as List<Pair<String, Map<String, Any?>>>), null)
        }

    private fun watch(covers: (String) -> Boolean, state: () -> Any?, fail: (FirebaseFirestoreException) -> Unit,
                      deliver: (Any?) -> Unit): ListenerRegistration =
        synchronized(lock) {
            Watch(covers, state, fail, deliver).also {
                watches.add(it)
                it.push()
            }
        }

    /**
     * Called by FirebaseAuth.signOut. The service's rules let only signed-in users read, so every
     * listener still open ends with PERMISSION_DENIED, and no snapshot still on its way arrives.
     */
    internal fun signedOut() {
        val open = synchronized(lock) { watches.toList().also { watches.clear() } }
        val denied = FirebaseFirestoreException("PERMISSION_DENIED: Missing or insufficient permissions.",
            FirebaseFirestoreException.Code.PERMISSION_DENIED)
        for (watch in open) {
            watch.active = false
            Handler(Looper.getMainLooper()).post { watch.fail(denied) }
        }
    }

    /** Removes [registration] when [activity] stops (as the real activity-scoped listeners do). */
    internal fun scopeTo(activity: Activity, registration: ListenerRegistration): ListenerRegistration {
        val app = activity.application
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStopped(stopped: Activity) {
                if (stopped === activity) {
                    registration.remove()
                    app.unregisterActivityLifecycleCallbacks(this)
                }
            }
            override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        }
        app.registerActivityLifecycleCallbacks(callbacks)
        return object : ListenerRegistration {
            override fun remove() {
                registration.remove()
                app.unregisterActivityLifecycleCallbacks(callbacks)
            }
        }
    }

    /** Clears the store, drops every listener and loads the "firestore" part of the seed file. */
    private fun reload() {
        synchronized(lock) {
            watches.forEach { it.active = false }
            watches.clear()
            docs.clear()
            refuses = null
            val seeded = Seed.json()["firestore"] as? Map<*, *> ?: return
            for ((path, fields) in seeded) {
                val data = Seed.value(fields) as? Map<*, *>
                    ?: throw IllegalArgumentException("Seed document $path is not an object")
                docs[Values.documentPath(path.toString())] = Values.encodeMap(data)
            }
        }
    }

    private fun parentOf(path: String): String = path.substringBeforeLast('/', "")

    /** One snapshot listener: [covers] tells which document paths concern it, [state] what it sees now. */
    private inner class Watch(
        val covers: (String) -> Boolean,
        val state: () -> Any?,
        val fail: (FirebaseFirestoreException) -> Unit,
        val deliver: (Any?) -> Unit
    ) : ListenerRegistration {
        @Volatile
        var active = true
        var last: Any? = null

        /** Records the current state and posts it to the listener on the main looper. */
        fun push() {
            val current = state()
            last = current
            Handler(Looper.getMainLooper()).post { if (active) deliver(current) }
        }

        override fun remove() {
            active = false
            synchronized(lock) { watches.remove(this) }
        }
    }

    companion object {
        private var instance: FirebaseFirestore? = null

        /** The single store; loaded from the seed file on first use. */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseFirestore =
            instance ?: FirebaseFirestore().also {
                instance = it
                it.reload()
            }

        /** Stand-in control: empties the store, drops all listeners and reloads the seed (Seed.path()). */
        @JvmStatic
        @Synchronized
        fun resetStandIn() {
            instance?.reload() ?: getInstance()
        }
    }
}

/** A pending change of one document, applied by FirebaseFirestore.commit. */
internal sealed class Write(val path: String) {
    class SetDoc(path: String, val data: LinkedHashMap<String, Any?>, val merge: Boolean = false) : Write(path)
    class UpdateDoc(path: String, val fields: List<Pair<String, Any?>>) : Write(path)
    class DeleteDoc(path: String) : Write(path)

    companion object {
        /** Encodes update(field, value, field, value, ...) arguments. */
        fun update(path: String, field: String, value: Any?, more: Array<out Any?>): UpdateDoc {
            require(more.size % 2 == 0) { "Missing value in call to update(): field and value arguments must come in pairs" }
            val pairs = mutableListOf(field to Values.encode(value))
            for (i in more.indices step 2) {
                val name = more[i] as? String ?: throw IllegalArgumentException("Field names passed to update() must be Strings")
                pairs.add(name to Values.encode(more[i + 1]))
            }
            return UpdateDoc(path, pairs)
        }

        fun update(path: String, data: Map<out String?, Any?>): UpdateDoc =
            UpdateDoc(path, data.map { (k, v) -> requireNotNull(k) { "Field names must not be null" } to Values.encode(v) })
    }
}
