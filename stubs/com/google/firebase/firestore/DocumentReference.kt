// Stand-in for Cloud Firestore (com.google.firebase.firestore): the real SDK is not served as a
// Maven package and needs Google's servers. A reference to one document of the in-memory database.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(val path: String) {

    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(checkPath("$path/$collectionPath", document = false))

    /** A missing document gives a snapshot whose exists() is false. */
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, Database.read(path)))

    /** Replaces the whole document (creating it if needed). */
    fun set(data: Map<String, Any?>): Task<Void> =
        commitOne(Database.Write(path, Database.Kind.SET, copyMap(data)))

    /** Changes the given fields ("a.b" reaches into map a); fails with NOT_FOUND if the document is missing. */
    fun update(data: Map<String, Any?>): Task<Void> =
        commitOne(Database.Write(path, Database.Kind.UPDATE, updateFields(data)))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        update(fieldPairs(field, value, moreFieldsAndValues))

    fun delete(): Task<Void> = commitOne(Database.Write(path, Database.Kind.DELETE, null))

    /**
     * Sends the current snapshot, then a new one after each write that changes this document,
     * until remove(). Calls are posted to the main looper (the error argument is always null).
     */
    fun addSnapshotListener(listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        Database.watch({ DocumentSnapshot(this, Database.read(path)) }, { it.data }, listener)

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = "DocumentReference($path)"
}

internal fun commitOne(write: Database.Write): Task<Void> = try {
    Database.commit(listOf(write))
    // This completes as soon as the write is stored; the real Task completes only when the server
    // acknowledges it.
    Tasks.forResult<Void>(null)
} catch (e: Exception) {
    Tasks.forException(e)
}

internal fun updateFields(data: Map<String, Any?>): Map<String, Any?> =
    data.mapValuesTo(LinkedHashMap()) { normalize(it.value) }

internal fun fieldPairs(field: String, value: Any?, more: Array<out Any?>): Map<String, Any?> {
    require(more.size % 2 == 0) { "Missing value in call to update(). There must be an even number of arguments that alternate between field names and values" }
    val fields = linkedMapOf(field to value)
    // A FieldPath key makes this cast throw ClassCastException, while the real SDK accepts field
    // names as String or FieldPath.
    for (i in more.indices step 2) fields[more[i] as String] = more[i + 1]
    return fields
}
