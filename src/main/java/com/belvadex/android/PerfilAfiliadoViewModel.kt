/*
 * Loads the signed-in user's document from the Firestore "afiliados" collection into a UI state
 * flow and lets the screen replace the profile and cover photos. Each upload reads the picked
 * content Uri fully into memory, writes it to a fixed Storage path under the user's uid, stores
 * the resulting download URL in the same Firestore document, then patches the current Success
 * state. Two boolean flows track the two uploads separately, and a shared message flow carries the
 * outcome text until limpiarMensaje clears it. Loading starts in init, so the state begins as
 * Loading.
 */
package com.belvadex.android

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class PerfilAfiliadoViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()

    private val _uiState = MutableStateFlow<PerfilAfiliadoUiState>(PerfilAfiliadoUiState.Loading)
    val uiState: StateFlow<PerfilAfiliadoUiState> = _uiState

    private val _subiendoPerfil = MutableStateFlow(false)
    val subiendoPerfil: StateFlow<Boolean> = _subiendoPerfil

    private val _subiendoPortada = MutableStateFlow(false)
    val subiendoPortada: StateFlow<Boolean> = _subiendoPortada

    private val _mensajeExito = MutableStateFlow<String?>(null)
    val mensajeExito: StateFlow<String?> = _mensajeExito

    init {
        cargarPerfil()
    }

    fun cargarPerfil() {
        viewModelScope.launch {
            try {
                val uid = auth.currentUser?.uid
                if (uid == null) {
                    _uiState.value = PerfilAfiliadoUiState.Error("Sin sesión activa")
                    return@launch
                }

                // The document id is the auth uid, so the read targets only the signed-in user's
                // own record.
                val doc = db.collection("afiliados").document(uid).get().await()
                if (!doc.exists()) {
                    _uiState.value = PerfilAfiliadoUiState.Error("Afiliado no encontrado")
                    return@launch
                }

                // Missing fields fall back to defaults: empty strings, scoring 100 and estado
                // "pendiente". For example, a document with no scoring field yields 100.
                _uiState.value = PerfilAfiliadoUiState.Success(
                    nombre = doc.getString("nombre") ?: "",
                    apellido = doc.getString("apellido") ?: "",
                    email = doc.getString("email") ?: "",
                    fotoPerfil = doc.getString("fotoPerfil") ?: "",
                    fotoPortada = doc.getString("fotoPortada") ?: "",
                    scoring = (doc.getLong("scoring") ?: 100).toInt(),
                    estado = doc.getString("estado") ?: "pendiente"
                )
            } catch (e: Exception) {
                // Any exception from the read or the field parsing ends in this same generic
                // Error, so the cause is not shown to the user.
                _uiState.value = PerfilAfiliadoUiState.Error("Error al cargar perfil")
            }
        }
    }

    fun subirFotoPerfil(uri: Uri, context: Context) {
        viewModelScope.launch {
            // With no signed-in user this returns silently, leaving the flag and the message
            // untouched.
            val uid = auth.currentUser?.uid ?: return@launch
            _subiendoPerfil.value = true
            try {
                // If the resolver returns null, the flag is cleared before the early return
                // because that return skips the reset at the end.
                val inputStream = context.contentResolver.openInputStream(uri)
                    ?: run { _subiendoPerfil.value = false; return@launch }
                val bytes = inputStream.use { it.readBytes() }
                // The file name is fixed, so each upload overwrites the previous profile photo at
                // the same path.
                val ref = storage.reference.child("afiliados/$uid/perfil.jpg")
                ref.putBytes(bytes).await()
                val url = ref.downloadUrl.await().toString()
                db.collection("afiliados").document(uid)
                    .update("fotoPerfil", url).await()
                // Only a Success state is patched. If the state is still Loading or Error,
                // Firestore holds the new URL but the screen shows it only after cargarPerfil runs
                // again.
                val current = _uiState.value
                if (current is PerfilAfiliadoUiState.Success) {
                    _uiState.value = current.copy(fotoPerfil = url)
                }
                _mensajeExito.value = "Foto de perfil actualizada"
            } catch (e: Exception) {
                // If the Storage upload succeeded but the Firestore update threw, the stored file
                // is replaced while the document keeps the old URL.
                _mensajeExito.value = "Error al subir foto de perfil"
            }
            // This runs after both the success path and the catch, ending the progress indicator.
            _subiendoPerfil.value = false
        }
    }

    /**
     * Mirrors subirFotoPerfil with the portada path and field, and uses its own flag, so both
     * uploads can be in progress at once.
     */
    fun subirFotoPortada(uri: Uri, context: Context) {
        viewModelScope.launch {
            val uid = auth.currentUser?.uid ?: return@launch
            _subiendoPortada.value = true
            try {
                val inputStream = context.contentResolver.openInputStream(uri)
                    ?: run { _subiendoPortada.value = false; return@launch }
                val bytes = inputStream.use { it.readBytes() }
                val ref = storage.reference.child("afiliados/$uid/portada.jpg")
                ref.putBytes(bytes).await()
                val url = ref.downloadUrl.await().toString()
                db.collection("afiliados").document(uid)
                    .update("fotoPortada", url).await()
                val current = _uiState.value
                if (current is PerfilAfiliadoUiState.Success) {
                    _uiState.value = current.copy(fotoPortada = url)
                }
                _mensajeExito.value = "Foto de portada actualizada"
            } catch (e: Exception) {
                _mensajeExito.value = "Error al subir foto de portada"
            }
            _subiendoPortada.value = false
        }
    }

    /**
     * StateFlow skips values equal to the current one, so resetting to null lets a repeated
     * identical message reach collectors again.
     */
    fun limpiarMensaje() { _mensajeExito.value = null }
}
