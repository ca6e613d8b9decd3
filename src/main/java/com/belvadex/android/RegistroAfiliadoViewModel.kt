/*
 * Drives affiliate sign-up. It searches approved unions in Firestore so the user can pick one. It
 * then uploads a face photo, an ID image and one screenshot per app to Firebase Storage under the
 * user's uid, and writes an "afiliados" document holding their download URLs. The UI sees all
 * progress and results only through the StateFlows exposed here. One registration path reuses the
 * signed-in session; the other creates an email/password account first and asks to delete it if
 * any later step fails. Firebase exception messages are turned into Spanish text by parsearError.
 */
package com.belvadex.android

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

// ── ViewModel ─────────────────────────────────────────────────────────────────
class RegistroAfiliadoViewModel : ViewModel() {

    private val auth    = FirebaseAuth.getInstance()
    private val db      = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()

    /**
     * Null means no registration attempt has finished yet; this class only ever replaces it with
     * Success or Error, never back to null.
     */
    private val _registroState = MutableStateFlow<RegistroAfiliadoResult?>(null)
    val registroState: StateFlow<RegistroAfiliadoResult?> = _registroState

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _sindicatos = MutableStateFlow<List<SindicatoResumen>>(emptyList())
    val sindicatos: StateFlow<List<SindicatoResumen>> = _sindicatos

    /**
     * Shared by the by-ID lookup and the name search, so it shows whichever of them set it last.
     */
    private val _cargandoSindicatos = MutableStateFlow(false)
    val cargandoSindicatos: StateFlow<Boolean> = _cargandoSindicatos

    private val _sindicatoPreseleccionado = MutableStateFlow<SindicatoResumen?>(null)
    val sindicatoPreseleccionado: StateFlow<SindicatoResumen?> = _sindicatoPreseleccionado

    /** Carga un sindicato específico por su ID, solo si está aprobado */
    fun cargarSindicatoPorId(sindicatoId: String) {
        viewModelScope.launch {
            _cargandoSindicatos.value = true
            try {
                val doc = db.collection("sindicatos").document(sindicatoId).get().await()
                // A missing document or any estado other than "aprobado" leaves the previous
                // preselection in place.
                if (doc.exists() && doc.getString("estado") == "aprobado") {
                    // Missing text fields become empty strings, and appsRepresentadas becomes an
                    // empty list when it is absent or not a list.
                    val sindicato = SindicatoResumen(
                        uid              = doc.id,
                        nombreSindicato  = doc.getString("nombreSindicato") ?: "",
                        descripcion      = doc.getString("descripcion") ?: "",
                        appsRepresentadas = doc.get("appsRepresentadas") as? List<String> ?: emptyList()
                    )
                    _sindicatoPreseleccionado.value = sindicato
                }
            } catch (e: Exception) {
            }
            // Runs after a success, a rejected document or a caught exception alike, so the
            // loading flag is cleared in each of those cases.
            _cargandoSindicatos.value = false
        }
    }

    /** The search still running, cancelled by the next one so an older result never lands last. */
    private var busqueda: Job? = null

    /** Busca sindicatos aprobados por nombre */
    fun buscarSindicatos(query: String) {
        // Cancels before the length check, so a query shortened below two characters also stops an
        // older search from refilling the list afterwards.
        busqueda?.cancel()
        // For example, "a" clears the results and the spinner without querying Firestore.
        if (query.length < 2) { _sindicatos.value = emptyList(); _cargandoSindicatos.value = false; return }
        busqueda = viewModelScope.launch {
            _cargandoSindicatos.value = true
            try {
                // Only the estado filter runs on the server; the name match below runs locally on
                // every approved union. For example, "tra" matches "Sindicato de Trabajadores"
                // regardless of case.
                val snap = db.collection("sindicatos")
                    .whereEqualTo("estado", "aprobado")
                    .get().await()
                _sindicatos.value = snap.documents
                    .filter { (it.getString("nombreSindicato") ?: "").contains(query, ignoreCase = true) }
                    .map { doc ->
                        SindicatoResumen(
                            uid              = doc.id,
                            nombreSindicato  = doc.getString("nombreSindicato") ?: "",
                            descripcion      = doc.getString("descripcion") ?: "",
                            appsRepresentadas = doc.get("appsRepresentadas") as? List<String> ?: emptyList()
                        )
                    }
            } catch (e: Exception) {
                // A superseded search ends here without clearing the list or the spinner, because
                // the newer call that cancelled it now owns both.
                if (e is CancellationException) throw e
                _sindicatos.value = emptyList()
            }
            _cargandoSindicatos.value = false
        }
    }

    /** Obtiene los datos de Google si el usuario se autenticó con Google */
    fun obtenerDatosGoogle(): Pair<String, String>? {
        // Returns null when there is no session or it was not opened through Google; otherwise
        // returns email and display name, with empty strings for missing values.
        val user = auth.currentUser ?: return null
        val esGoogle = user.providerData.any { it.providerId == "google.com" }
        if (!esGoogle) return null
        return Pair(user.email ?: "", user.displayName ?: "")
    }

    /** Registra un perfil usando el usuario ya autenticado con Google */
    fun registrarConGoogleExistente(
        nombre: String, apellido: String,
        localidad: String, nroAfiliado: String,
        sindicatoUid: String,
        fotoCaraUri: Uri, dniUri: Uri,
        appsSeleccionadas: List<String>,
        capturaAppsUris: Map<String, Uri>
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Without a session, the error is reported and no file is uploaded.
                val uid   = auth.currentUser?.uid ?: run {
                    _registroState.value = RegistroAfiliadoResult.Error("No hay sesión activa")
                    _isLoading.value = false
                    return@launch
                }
                // The email comes from the session, not from user input.
                val email = auth.currentUser?.email ?: ""
                // Uploads run one after another; the first failure jumps to the catch, files
                // already uploaded stay in Storage, and no document is written.
                val fotoCaraUrl = subirArchivo(uid, fotoCaraUri, "foto_cara.jpg")
                val dniUrl      = subirArchivo(uid, dniUri, "dni.jpg")
                val capturasUrls = mutableMapOf<String, String>()
                // Each file name is built from the map key, so app "x" is stored as
                // "captura_x.jpg".
                capturaAppsUris.forEach { (app, uri) ->
                    capturasUrls[app] = subirArchivo(uid, uri, "captura_${app}.jpg")
                }
                // set replaces any existing document for this uid; every new profile starts with
                // scoring 100 and estado "pendiente".
                db.collection("afiliados").document(uid).set(hashMapOf(
                    "uid" to uid, "nombre" to nombre, "apellido" to apellido,
                    "email" to email, "localidad" to localidad,
                    "nroAfiliado" to nroAfiliado, "sindicatoUid" to sindicatoUid,
                    "fotoCaraUrl" to fotoCaraUrl, "dniUrl" to dniUrl,
                    "appsSeleccionadas" to appsSeleccionadas,
                    "capturasApps" to capturasUrls,
                    "scoring" to 100, "estado" to "pendiente",
                    "createdAt" to Timestamp.now()
                )).await()
                // Success is reported only after the Firestore write has completed.
                _registroState.value = RegistroAfiliadoResult.Success
            } catch (e: Exception) {
                // Upload, write and account errors all end here as a readable message.
                _registroState.value = RegistroAfiliadoResult.Error(parsearError(e.message))
            }
            _isLoading.value = false
        }
    }

    /** Crea cuenta con email/password y registra el perfil */
    fun registrar(
        nombre: String, apellido: String,
        email: String, password: String,
        localidad: String, nroAfiliado: String,
        sindicatoUid: String,
        fotoCaraUri: Uri, dniUri: Uri,
        appsSeleccionadas: List<String>,
        capturaAppsUris: Map<String, Uri>
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            // The account made by this attempt; a later failure deletes it, so a retry can reuse the email.
            var usuarioCreado: FirebaseUser? = null
            try {
                // The new user is stored in usuarioCreado before any upload, so a later failure
                // can remove it; a null user is reported and returns without uploading.
                val uid = auth.createUserWithEmailAndPassword(email, password).await().user?.also { usuarioCreado = it }?.uid ?: run {
                    _registroState.value = RegistroAfiliadoResult.Error("Error al crear usuario")
                    _isLoading.value = false
                    return@launch
                }
                val fotoCaraUrl = subirArchivo(uid, fotoCaraUri, "foto_cara.jpg")
                val dniUrl      = subirArchivo(uid, dniUri, "dni.jpg")
                val capturasUrls = mutableMapOf<String, String>()
                capturaAppsUris.forEach { (app, uri) ->
                    capturasUrls[app] = subirArchivo(uid, uri, "captura_${app}.jpg")
                }
                // Same document shape as the session path, except the email is the one the user
                // typed.
                db.collection("afiliados").document(uid).set(hashMapOf(
                    "uid" to uid, "nombre" to nombre, "apellido" to apellido,
                    "email" to email, "localidad" to localidad,
                    "nroAfiliado" to nroAfiliado, "sindicatoUid" to sindicatoUid,
                    "fotoCaraUrl" to fotoCaraUrl, "dniUrl" to dniUrl,
                    "appsSeleccionadas" to appsSeleccionadas,
                    "capturasApps" to capturasUrls,
                    "scoring" to 100, "estado" to "pendiente",
                    "createdAt" to Timestamp.now()
                )).await()
                _registroState.value = RegistroAfiliadoResult.Success
            } catch (e: Exception) {
                // When account creation itself threw, usuarioCreado is still null and nothing is
                // deleted.
                usuarioCreado?.delete()
                _registroState.value = RegistroAfiliadoResult.Error(parsearError(e.message))
            }
            _isLoading.value = false
        }
    }

    /**
     * Files go to afiliados/<uid>/<nombre>, so a retry with the same uid and name overwrites the
     * earlier upload.
     */
    private suspend fun subirArchivo(uid: String, uri: Uri, nombre: String): String {
        val ref = storage.reference.child("afiliados/$uid/$nombre")
        ref.putFile(uri).await()
        // Asked only after putFile finishes, because the object must exist before it has a
        // download URL.
        return ref.downloadUrl.await().toString()
    }

    /**
     * Checks English substrings of the Firebase message in order and uses the first match. For
     * example, a message containing "network" becomes "Sin conexión a internet"; anything
     * unmatched gets the generic retry text.
     */
    private fun parsearError(msg: String?): String = when {
        msg == null                                     -> "Error desconocido"
        msg.contains("email address is already in use") -> "Ya existe una cuenta con ese email"
        msg.contains("weak password")                   -> "La contraseña es muy débil"
        msg.contains("badly formatted")                 -> "El email no es válido"
        msg.contains("network")                         -> "Sin conexión a internet"
        else                                            -> "Error al registrar. Intentá de nuevo"
    }
}
