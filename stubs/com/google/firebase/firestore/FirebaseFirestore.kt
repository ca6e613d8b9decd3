// Stand-in for Cloud Firestore (com.google.firebase.firestore): the real SDK is not served as a
// Maven package and needs Google's servers. Data lives in memory, one database per process.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(checkPath(collectionPath, document = false))

    /**
     * Runs [function] at once under the database lock. Writes made through the Transaction are
     * applied together after it returns; the Task yields its return value, or fails with what it
     * threw (then nothing is written).
     */
    fun <TResult> runTransaction(function: (Transaction) -> TResult): Task<TResult> = try {
        // This runs once on the caller's thread; the real SDK runs the function on a background
        // thread and may retry it on contention.
        val result = synchronized(Database.lock) {
            val transaction = Transaction()
            function(transaction).also { Database.commit(transaction.writes) }
        }
        Tasks.forResult(result)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        /** Test hook: empties the database and silences every snapshot listener. */
        @JvmStatic
        fun resetForTests() = Database.reset()
    }
}
