// Stand-in for Firebase Authentication (com.google.firebase.auth): the real SDK is not served as a
// Maven package and needs Google's servers. Google credentials, from the id tokens of the Google
// sign-in stand-in.
package com.google.firebase.auth

import java.util.Base64

/**
 * The id token format shared with the Google sign-in stand-in:
 * "stand-in-google-id:" + URL-safe Base64 (no padding) of UTF-8 "email\nname".
 */
object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"
    private const val PREFIX = "stand-in-google-id:"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential {
        require(idToken != null || accessToken != null) { "Must specify an idToken or an accessToken." }
        // The accessToken is dropped, so sign-in with only an access token fails here; the real
        // SDK accepts either token.
        return AuthCredential(PROVIDER_ID, idToken)
    }

    /** The id token the Google sign-in stand-in hands out for this account. */
    @JvmStatic
    fun idTokenFor(email: String, displayName: String): String =
        PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString("$email\n$displayName".toByteArray())

    /** (email, display name or null) from a token made by [idTokenFor], or null if it is not one. */
    internal fun decode(idToken: String?): Pair<String, String?>? {
        // Real Google id tokens are signed JWTs, which this never accepts.
        if (idToken == null || !idToken.startsWith(PREFIX)) return null
        val text = try {
            String(Base64.getUrlDecoder().decode(idToken.removePrefix(PREFIX)))
        } catch (e: IllegalArgumentException) {
            return null
        }
        val email = text.substringBefore('\n')
        if (email.isEmpty()) return null
        return email to text.substringAfter('\n', "").ifEmpty { null }
    }
}

class AuthCredential internal constructor(val provider: String, internal val idToken: String?)
