// Stand-in for Cloud Firestore (com.google.firebase.firestore): the real SDK is not served as a
// Maven package and needs Google's servers. This file holds the one in-memory database per process.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.firebase.Timestamp
import java.util.Date

/**
 * Every document by its full path ("col/doc/sub/doc"), guarded by one lock. Stored values are
 * already normalized (see [normalize]) and never changed in place: writes store new maps.
 */
internal object Database {
    val lock = Any()
    private val docs = HashMap<String, Map<String, Any?>>()
    private val watches = ArrayList<Watch<*>>()

    enum class Kind { SET, UPDATE, DELETE }

    /** One pending write; data is normalized when the write is made. */
    class Write(val path: String, val kind: Kind, val data: Map<String, Any?>?)

    fun read(path: String): Map<String, Any?>? = synchronized(lock) { docs[path] }

    /** Snapshot of every document directly inside the collection at [collectionPath]. */
    fun readCollection(collectionPath: String): List<DocumentSnapshot> = synchronized(lock) {
        docs.entries
            .filter { it.key.substringBeforeLast('/') == collectionPath }
            .map { DocumentSnapshot(DocumentReference(it.key), it.value) }
    }

    /** Applies all writes or none (an update of a missing document fails), then notifies listeners. */
    fun commit(writes: List<Write>) = synchronized(lock) {
        // No security rules or size limits are checked here; the real server rejects writes that
        // break rules or exceed 1 MiB per document.
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        for (w in writes) {
            val current = if (staged.containsKey(w.path)) staged[w.path] else docs[w.path]
            staged[w.path] = when (w.kind) {
                Kind.SET -> w.data
                Kind.DELETE -> null
                Kind.UPDATE -> applyUpdate(
                    current ?: throw FirebaseFirestoreException(
                        "NOT_FOUND: No document to update: ${w.path}",
                        FirebaseFirestoreException.Code.NOT_FOUND
                    ),
                    w.data!!
                )
            }
        }
        for ((path, data) in staged) if (data == null) docs.remove(path) else docs[path] = data
        watches.toList().forEach { it.refresh() }
    }

    fun <S> watch(read: () -> S, contentOf: (S) -> Any?, listener: (S?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        synchronized(lock) {
            Watch(read, contentOf, listener).also { watches.add(it); it.refresh(initial = true) }
        }

    fun reset() = synchronized(lock) {
        docs.clear()
        watches.forEach { it.active = false }
        watches.clear()
    }

    /**
     * A snapshot listener. refresh() runs under the lock after every commit; when the result differs
     * from the one last sent, the new snapshot goes to the listener on the main thread. As with the
     * real SDK's local writes, a change made on the main thread reaches the listener before the
     * write's Task is seen complete; the first snapshot and changes made elsewhere are posted.
     */
    private class Watch<S>(
        private val read: () -> S,
        private val contentOf: (S) -> Any?,
        private val listener: (S?, FirebaseFirestoreException?) -> Unit
    ) : ListenerRegistration {
        @Volatile var active = true
        private var lastContent: Any? = NOTHING_SENT

        fun refresh(initial: Boolean = false) {
            val snapshot = read()
            val content = contentOf(snapshot)
            if (content == lastContent) return
            lastContent = content
            // Errors never reach listeners here, whereas the real SDK passes failures such as
            // PERMISSION_DENIED with a null snapshot.
            if (!initial && Looper.myLooper() == Looper.getMainLooper()) listener(snapshot, null)
            else Handler(Looper.getMainLooper()).post { if (active) listener(snapshot, null) }
        }

        override fun remove() {
            active = false
            synchronized(lock) { watches.remove(this) }
        }
    }

    private val NOTHING_SENT = Any()

    private fun applyUpdate(current: Map<String, Any?>, fields: Map<String, Any?>): Map<String, Any?> {
        val result = copyMap(current)
        for ((fieldPath, value) in fields) {
            val parts = fieldPath.split('.')
            var map = result
            for (part in parts.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                map = map[part] as? LinkedHashMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { map[part] = it }
            }
            map[parts.last()] = value
        }
        return result
    }
}

/** Marks a field that is absent (as opposed to present with the value null). */
internal val MISSING = Any()

/** Value at a dotted field path ("a.b" looks inside map a), or [MISSING]. */
internal fun fieldValue(data: Map<String, Any?>, fieldPath: String): Any? {
    var value: Any? = data
    for (part in fieldPath.split('.')) {
        val map = value as? Map<*, *> ?: return MISSING
        if (!map.containsKey(part)) return MISSING
        value = map[part]
    }
    return value
}

/** Stores values as Firestore reads them back: whole numbers as Long, Float as Double, Date as Timestamp. */
internal fun normalize(value: Any?): Any? = when (value) {
    // DocumentReference, GeoPoint, Blob, FieldValue sentinels and plain objects all reach the else
    // branch and throw; the real SDK stores or converts them.
    null, is String, is Boolean, is Timestamp, is Long, is Double -> value
    is Int, is Short, is Byte -> value.toLong()
    is Float -> value.toDouble()
    is Date -> Timestamp(value)
    is Map<*, *> -> copyMap(value)
    is List<*> -> value.map { normalize(it) }
    else -> throw IllegalArgumentException("Invalid data. Unsupported type: ${value.javaClass.name}")
}

internal fun copyMap(map: Map<*, *>): LinkedHashMap<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    for ((key, value) in map) {
        require(key is String) { "Invalid data. Map keys must be strings, got: $key" }
        result[key] = normalize(value)
    }
    return result
}

/** Checks a slash-separated path has no empty segment and the right parity (odd: collection, even: document). */
internal fun checkPath(path: String, document: Boolean): String {
    val segments = path.split('/')
    require(segments.none { it.isEmpty() }) { "Invalid path ($path). Paths must not contain // and must not be empty." }
    require((segments.size % 2 == 0) == document) {
        "Invalid ${if (document) "document" else "collection"} reference. " +
            "${if (document) "Document" else "Collection"} references must have an " +
            "${if (document) "even" else "odd"} number of segments, but $path has ${segments.size}"
    }
    return path
}
