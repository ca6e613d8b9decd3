/*
 * Outcome of a sign-in: role on success, message on failure, or loading.
 */
package com.belvadex.android

sealed class AuthResult {
    data class Success(val role: String) : AuthResult()
    data class Error(val message: String) : AuthResult()
    object Loading : AuthResult()
}
