/*
 * Signs a user in with a Google account through Credential Manager and then Firebase Auth, and
 * returns the account's role as an AuthResult. signInWithGoogle asks for a Google ID token and
 * exchanges it for a Firebase credential. It awaits the sign-in and then reads the role through
 * AuthRepository for the now-current user. Exceptions come back as AuthResult.Error instead of
 * being thrown.
 */
package com.belvadex.android

import android.content.Context

import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

import kotlinx.coroutines.tasks.await

class GoogleAuthHelper(private val context: Context) {

    private val auth = FirebaseAuth.getInstance()
    private val credentialManager = CredentialManager.create(context)

    private val webClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    suspend fun signInWithGoogle(): AuthResult {
        return try {
            // Not filtering by authorized accounts lets the picker offer any Google account on the
            // device, not only ones used before.
            val googleIdOption = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(webClientId)
                .build()

            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()

            val result = credentialManager.getCredential(
                context = context,
                request = request
            )

            val googleIdTokenCredential = GoogleIdTokenCredential
                .createFrom(result.credential.data)

            val firebaseCredential = GoogleAuthProvider
                .getCredential(googleIdTokenCredential.idToken, null)

            auth.signInWithCredential(firebaseCredential).await()

            val user = auth.currentUser
                ?: return AuthResult.Error("Usuario no encontrado")

            val role = AuthRepository().getUserRolePublic(user.uid)
            AuthResult.Success(role)

        } catch (e: GetCredentialException) {
            // Credential Manager failures, including the user dismissing the picker, get this
            // fixed message. Other exceptions pass their own message on.
            AuthResult.Error("Error al iniciar sesión con Google")
        } catch (e: Exception) {
            AuthResult.Error(e.message ?: "Error desconocido")
        }
    }
}
