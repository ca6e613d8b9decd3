// Stand-in for Cloud Firestore (com.google.firebase.firestore): the real SDK is not served as a
// Maven package and needs Google's servers. Handle of a snapshot listener on the in-memory database.
package com.google.firebase.firestore

interface ListenerRegistration {
    /** Stops the listener; callbacks already posted but not yet run are dropped. */
    fun remove()
}
