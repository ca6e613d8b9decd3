// Stand-in for Cloud Firestore (com.google.firebase.firestore): the real SDK is not served as a
// Maven package and needs Google's servers. A collection of the in-memory database.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class CollectionReference internal constructor(val path: String) : Query(path) {

    val id: String get() = path.substringAfterLast('/')

    fun document(documentPath: String): DocumentReference =
        DocumentReference(checkPath("$path/$documentPath", document = true))

    /** Stores [data] under a new random 20-character id. */
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val reference = DocumentReference("$path/${randomId()}")
        val copy = copyMap(data)
        return try {
            Database.commit(listOf(Database.Write(reference.path, Database.Kind.SET, copy)))
            // The Task is already complete, whereas the real Task completes only once the server
            // has accepted the write.
            Tasks.forResult(reference)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    private fun randomId(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..20).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    private companion object {
        val random = SecureRandom()
    }
}
