/*
 * Signs a user in with email and password through Firebase Authentication, then works out the
 * user's role by looking up their uid in Firestore. The suspend methods must be called from a
 * coroutine. login reports the outcome as AuthResult rather than passing on failures raised inside
 * its try block.
 */
package com.belvadex.android

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

class AuthRepository {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    suspend fun login(email: String, password: String): AuthResult {
        return try {
            auth.signInWithEmailAndPassword(email, password).await()
            // The sign-in succeeded but there is no current user, so an error is returned without
            // any Firestore lookup.
            val uid = auth.currentUser?.uid ?: return AuthResult.Error("Usuario no encontrado")
            val role = getUserRolePublic(uid)
            AuthResult.Success(role)
        } catch (e: Exception) {
            AuthResult.Error(parseFirebaseError(e.message))
        }
    }

    /**
     * Checks afiliados before sindicatos, so a uid with documents in both collections gets
     * "afiliado". Each check is a separate network read. A failed read throws, and login turns
     * that into an Error.
     */
    suspend fun getUserRolePublic(uid: String): String {
        // Buscar en colección afiliados primero
        val afiliado = db.collection("afiliados").document(uid).get().await()
        if (afiliado.exists()) return "afiliado"

        // Buscar en colección sindicatos
        val sindicato = db.collection("sindicatos").document(uid).get().await()
        if (sindicato.exists()) return "sindicato"

        return "sin_rol"
    }

    fun getCurrentUser() = auth.currentUser

    fun logout() = auth.signOut()

    /**
     * Tests substrings of the raw exception message in order, and the first match wins. Any text
     * that matches nothing falls back to the generic sign-in message.
     */
    private fun parseFirebaseError(message: String?): String {
        return when {
            message == null -> "Error desconocido"
            "no user record" in message -> "No existe una cuenta con ese email"
            "password is invalid" in message -> "Contraseña incorrecta"
            "badly formatted" in message -> "El email no es válido"
            "blocked" in message -> "Demasiados intentos. Intentá más tarde"
            "network" in message -> "Sin conexión a internet"
            else -> "Error al iniciar sesión"
        }
    }
}
