// Stand-in for Firebase App Check's Play Integrity provider
// (com.google.firebase.appcheck.playintegrity): the real SDK is not served as a Maven package and
// needs Google's servers. A marker factory that FirebaseAppCheck remembers.
package com.google.firebase.appcheck.playintegrity

import com.google.firebase.appcheck.AppCheckProviderFactory

/**
 * This creates no providers; the real factory's providers use Play Integrity.
 */
class PlayIntegrityAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    companion object {
        private val instance = PlayIntegrityAppCheckProviderFactory()

        @JvmStatic
        fun getInstance(): PlayIntegrityAppCheckProviderFactory = instance
    }
}
