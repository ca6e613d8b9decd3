// Stand-in for Cloud Firestore (com.google.firebase.firestore): the real SDK is not served as a
// Maven package and needs Google's servers. Queries over one collection of the in-memory database.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

/**
 * Filters, then orders (documents lacking an orderBy field are left out; ties and unordered queries
 * go by document id), then limits.
 */
open class Query internal constructor(
    private val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = normalize(value)
        return copy(filters = filters + { data -> fieldValue(data, field).let { it !== MISSING && sameValue(it, wanted) } })
    }

    fun whereIn(field: String, values: List<Any?>): Query {
        require(values.isNotEmpty()) { "Invalid Query. A non-empty array is required for 'in' filters." }
        val wanted = values.map { normalize(it) }
        return copy(filters = filters + { data -> fieldValue(data, field).let { v -> v !== MISSING && wanted.any { sameValue(v, it) } } })
    }

    /**
     * No index is ever needed here; the real server fails queries that mix filters and orderBy on
     * other fields until a composite index exists.
     */
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        copy(orders = orders + (field to direction))

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return copy(limit = limit)
    }

    fun get(): Task<QuerySnapshot> = Tasks.forResult(execute())

    /**
     * Sends the current result, then a new one after each write that changes it, until remove().
     * Calls are posted to the main looper (the error argument is always null).
     */
    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        Database.watch({ execute() }, { snap -> snap.documents.map { it.reference.path to it.data } }, listener)

    private fun copy(
        filters: List<(Map<String, Any?>) -> Boolean> = this.filters,
        orders: List<Pair<String, Direction>> = this.orders,
        limit: Long? = this.limit
    ) = Query(collectionPath, filters, orders, limit)

    private fun execute(): QuerySnapshot {
        var docs = Database.readCollection(collectionPath).filter { doc -> filters.all { it(doc.data!!) } }
        docs = docs.filter { doc -> orders.all { (field, _) -> fieldValue(doc.data!!, field) !== MISSING } }
        val idDirection = orders.lastOrNull()?.second ?: Direction.ASCENDING
        val comparator = Comparator<DocumentSnapshot> { a, b ->
            for ((field, direction) in orders) {
                val c = compareValues(fieldValue(a.data!!, field), fieldValue(b.data!!, field))
                if (c != 0) return@Comparator if (direction == Direction.ASCENDING) c else -c
            }
            val c = a.id.compareTo(b.id)
            if (idDirection == Direction.ASCENDING) c else -c
        }
        docs = docs.sortedWith(comparator)
        return QuerySnapshot(if (limit != null) docs.take(limit.toInt()) else docs)
    }

    /** Equality as Firestore filters see it: 3 and 3.0 are the same number. */
    private fun sameValue(a: Any?, b: Any?) =
        if (a is Number && b is Number) compareValues(a, b) == 0 else a == b

    /** Firestore's order across types: null, booleans, numbers, timestamps, strings, lists, maps. */
    private fun compareValues(a: Any?, b: Any?): Int {
        val rank = rank(a).compareTo(rank(b))
        if (rank != 0) return rank
        // Lists and maps all compare equal here, so their order falls to document id; real
        // Firestore compares them element by element.
        return when {
            a is Boolean && b is Boolean -> a.compareTo(b)
            a is Long && b is Long -> a.compareTo(b)
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is Timestamp && b is Timestamp -> a.compareTo(b)
            a is String && b is String -> a.compareTo(b)
            else -> 0
        }
    }

    private fun rank(value: Any?) = when (value) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is String -> 4
        is List<*> -> 5
        else -> 6
    }
}
