// Stand-in for Cloud Firestore (com.google.firebase.firestore): the real SDK is not served as a
// Maven package and needs Google's servers. The error the in-memory database fails Tasks with.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    /**
     * The real enum also has PERMISSION_DENIED, UNAVAILABLE and more.
     */
    enum class Code { INVALID_ARGUMENT, NOT_FOUND }
}
