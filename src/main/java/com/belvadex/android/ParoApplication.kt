/*
 * Initializes Firebase at process start, then installs the Play Integrity App Check provider;
 * initialization comes first because FirebaseAppCheck.getInstance needs the default FirebaseApp.
 */
package com.belvadex.android

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory

class ParoApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)

        // Firebase App Check con el proveedor Play Integrity.
        FirebaseAppCheck.getInstance().installAppCheckProviderFactory(
            PlayIntegrityAppCheckProviderFactory.getInstance()
        )
    }
}
