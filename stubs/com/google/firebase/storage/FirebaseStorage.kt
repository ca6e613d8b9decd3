// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage): the real SDK is not served
// as a Maven package and needs Google's servers. Objects are files under filesDir/storage-standin.
package com.google.firebase.storage

class FirebaseStorage private constructor() {

    /** The bucket's root; use child(path) to reach an object. */
    val reference: StorageReference get() = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()

        // Never checks anything, whereas the real getInstance throws when no bucket is configured.
        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}
