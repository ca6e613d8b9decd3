// Stand-in for Firebase App Check (com.google.firebase.appcheck): the real SDK is not served as a
// Maven package and needs Google's servers. It only accepts and remembers the provider factory.
package com.google.firebase.appcheck

class FirebaseAppCheck private constructor() {

    /** The factory last passed to installAppCheckProviderFactory, or null. */
    @Volatile
    var installedProviderFactory: AppCheckProviderFactory? = null
        private set

    /**
     * Only stores the factory, whereas the real SDK uses it to fetch App Check tokens for Firebase
     * requests.
     */
    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        installedProviderFactory = factory
    }

    companion object {
        private val instance = FirebaseAppCheck()

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = instance
    }
}

/**
 * This is empty here, but the real interface declares create(FirebaseApp).
 */
interface AppCheckProviderFactory
