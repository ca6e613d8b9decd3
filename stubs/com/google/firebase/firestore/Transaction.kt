// Stand-in for Cloud Firestore (com.google.firebase.firestore): the real SDK is not served as a
// Maven package and needs Google's servers. Collects the writes of FirebaseFirestore.runTransaction.
package com.google.firebase.firestore

/** Reads see the database as it is; writes are applied together after the transaction function returns. */
class Transaction internal constructor() {
    internal val writes = ArrayList<Database.Write>()

    fun get(documentRef: DocumentReference): DocumentSnapshot {
        if (writes.isNotEmpty()) throw FirebaseFirestoreException(
            "Firestore transactions require all reads to be executed before all writes.",
            FirebaseFirestoreException.Code.INVALID_ARGUMENT
        )
        // This reads the live database under the lock that runTransaction holds; the real SDK
        // reads a version and retries the transaction if it changed before commit.
        return DocumentSnapshot(documentRef, Database.read(documentRef.path))
    }

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        add(Database.Write(documentRef.path, Database.Kind.SET, copyMap(data)))

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        add(Database.Write(documentRef.path, Database.Kind.UPDATE, updateFields(data)))

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): Transaction =
        update(documentRef, fieldPairs(field, value, moreFieldsAndValues))

    fun delete(documentRef: DocumentReference): Transaction =
        add(Database.Write(documentRef.path, Database.Kind.DELETE, null))

    private fun add(write: Database.Write) = apply { writes.add(write) }
}
