// Stand-in for Cloud Firestore (com.google.firebase.firestore): the real SDK is not served as a
// Maven package and needs Google's servers. The result of a query on the in-memory database.
package com.google.firebase.firestore

/**
 * The real one also gives documentChanges, metadata and toObjects.
 */
class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {

    val isEmpty: Boolean get() = documents.isEmpty()

    fun size(): Int = documents.size
}
