/*
 * Registers a union account on Firebase and records requests for new apps. Registration first
 * creates the Auth user, because its uid names both the Storage folder and the Firestore document.
 * It then uploads three files in turn, then writes the union record. Any exception along the way
 * lands in one catch, which deletes the new account and turns the message into user-facing Spanish
 * text. App requests are stored as separate Firestore documents.
 */
package com.belvadex.android

import android.net.Uri
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.tasks.await

class SindicatoRepository {

    /**
     * Default-app singletons, shared by both public methods and the upload helper.
     */
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()

    // =============================================
    // REGISTRO
    // =============================================
    suspend fun registrarSindicato(
        nombreSindicato: String,
        descripcion: String,
        cuit: String,
        nombreRepresentante: String,
        telefono: String,
        email: String,
        password: String,
        actaUri: Uri,
        resolucionUri: Uri,
        fotoRepresentanteUri: Uri,
        appsRepresentadas: List<String>
    ): RegistroResult {
        // The account made by this attempt; a later failure deletes it, so a retry can reuse the email.
        var usuarioCreado: FirebaseUser? = null
        return try {
            val result = auth.createUserWithEmailAndPassword(email, password).await()
            usuarioCreado = result.user
            // This early return skips parsearError, so the caller gets this fixed text instead.
            val uid = result.user?.uid ?: return RegistroResult.Error("Error al crear usuario")

            // Each upload awaits before the next starts, so one that throws skips the rest and the
            // Firestore write.
            val actaUrl = subirArchivo(uid, actaUri, "acta_constitucion")
            val resolucionUrl = subirArchivo(uid, resolucionUri, "resolucion_ministerial")
            val fotoUrl = subirArchivo(uid, fotoRepresentanteUri, "foto_representante")

            // A new record starts as "pendiente" with zero counters, and createdAt is taken from
            // the device clock.
            val sindicatoData = hashMapOf(
                "uid" to uid,
                "nombreSindicato" to nombreSindicato,
                "descripcion" to descripcion,
                "cuit" to cuit,
                "nombreRepresentante" to nombreRepresentante,
                "telefono" to telefono,
                "email" to email,
                "actaUrl" to actaUrl,
                "resolucionUrl" to resolucionUrl,
                "fotoRepresentanteUrl" to fotoUrl,
                "appsRepresentadas" to appsRepresentadas,
                "estado" to "pendiente",
                "afiliados" to 0,
                "parosRealizados" to 0,
                "participacionPromedio" to 0,
                "createdAt" to com.google.firebase.Timestamp.now()
            )

            // Using the uid as the document id gives each account exactly one union record, and
            // set replaces any earlier document with that id.
            db.collection("sindicatos").document(uid).set(sindicatoData).await()
            RegistroResult.Success

        } catch (e: Exception) {
            // If account creation itself threw, usuarioCreado is still null and nothing is
            // deleted.
            usuarioCreado?.delete()
            RegistroResult.Error(parsearError(e.message))
        }
    }

    // =============================================
    // SOLICITAR ALTA APP
    // =============================================
    /** True once the request is stored in solicitudes_apps. */
    suspend fun solicitarAltaApp(nombreApp: String, descripcion: String, emailSindicato: String): Boolean {
        return try {
            val data = hashMapOf(
                "nombreApp" to nombreApp,
                "descripcion" to descripcion,
                "emailSolicitante" to emailSindicato,
                "estado" to "pendiente",
                "createdAt" to com.google.firebase.Timestamp.now()
            )
            db.collection("solicitudes_apps").add(data).await()
            true
        } catch (e: Exception) { false }
    }

    private suspend fun subirArchivo(uid: String, uri: Uri, nombre: String): String {
        // Files go under a fixed name per kind, so uploading the same kind again for a uid
        // replaces the stored file.
        val ref = storage.reference.child("sindicatos/$uid/$nombre")
        ref.putFile(uri).await()
        // The download URL is fetched only after putFile completes, since the object has to exist
        // first.
        return ref.downloadUrl.await().toString()
    }

    private fun parsearError(msg: String?): String {
        // The checks are case-sensitive substring tests taken in order, and the first match wins.
        // A message containing only "network" becomes "Sin conexion a internet".
        return when {
            msg == null -> "Error desconocido"
            msg.contains("email address is already in use") -> "Ya existe una cuenta con ese email"
            msg.contains("weak password") -> "La contrasena es muy debil"
            msg.contains("badly formatted") -> "El email no es valido"
            msg.contains("network") -> "Sin conexion a internet"
            else -> "Error al registrar. Intenta de nuevo"
        }
    }
}
