// Stand-in for the device's Google account and Google's credential provider (a sign-in service:
// not rebuilt). androidx.credentials' CredentialManager finds GoogleCredentialProviderStandIn
// through the service that the app's manifest declares; it answers a Google ID token for the
// account that a run or test sets, and NoCredentialException while none is set.
package com.google.android.gms.auth.standin

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.GoogleAuthProvider
import java.util.concurrent.Executor

/** The Google account signed in on the device, or null when there is none. */
object GoogleAccountStandIn {
    data class Account(val email: String, val name: String)

    @Volatile
    var account: Account? = null
}

class GoogleCredentialProviderStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    /**
     * This stub always reports available, whereas the Play services provider of
     * androidx.credentials reports availability only when Google Play services is present on the
     * device.
     */
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val cuenta = GoogleAccountStandIn.account
        executor.execute {
            if (cuenta == null) {
                callback.onError(NoCredentialException("No hay una cuenta de Google en el dispositivo"))
            } else {
                val token = GoogleIdTokenCredential.Builder()
                    .setId(cuenta.email)
                    .setIdToken(GoogleAuthProvider.idTokenFor(cuenta.email, cuenta.name))
                    .setDisplayName(cuenta.name)
                    .build()
                callback.onResult(GetCredentialResponse(
                    CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, token.data)))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException()) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {
        executor.execute { callback.onResult(null) }
    }
}

/** The provider's service entry in the manifest; androidx.credentials only reads its meta-data. */
class GoogleCredentialServiceStandIn : Service() {
    override fun onBind(intent: Intent?) = null
}
