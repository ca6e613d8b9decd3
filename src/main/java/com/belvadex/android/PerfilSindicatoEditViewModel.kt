/*
 * Backs a screen where the signed-in user edits their union profile, kept as a Firestore document
 * in "sindicatos" keyed by the user's auth uid. The profile is loaded into a single UI state that
 * moves from Loading to Success or Error. Later saves and photo uploads write to Firestore first
 * and then patch that state, but only if it is already Success. Separate busy flags track saving
 * and each photo upload, and one shared message slot carries their success or error text until the
 * UI clears it.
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

class PerfilSindicatoEditViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()

    /**
     * Starts as Loading; only cargarPerfil replaces it with Success or Error, while the other
     * methods copy-modify it only when it is Success.
     */
    private val _uiState = MutableStateFlow<PerfilSindicatoEditState>(PerfilSindicatoEditState.Loading)
    val uiState: StateFlow<PerfilSindicatoEditState> = _uiState

    private val _subiendoPerfil = MutableStateFlow(false)
    val subiendoPerfil: StateFlow<Boolean> = _subiendoPerfil

    private val _subiendoPortada = MutableStateFlow(false)
    val subiendoPortada: StateFlow<Boolean> = _subiendoPortada

    private val _guardando = MutableStateFlow(false)
    val guardando: StateFlow<Boolean> = _guardando

    /**
     * One slot shared by all three writers for both success and error texts, so the newest write
     * wins; it stays set until limpiarMensaje runs.
     */
    private val _mensajeExito = MutableStateFlow<String?>(null)
    val mensajeExito: StateFlow<String?> = _mensajeExito

    /**
     * Loads as soon as the view model is created; cargarPerfil stays public so the screen can
     * reload.
     */
    init { cargarPerfil() }

    fun cargarPerfil() {
        viewModelScope.launch {
            try {
                // With no signed-in user the screen goes straight to Error and Firestore is never
                // read.
                val uid = auth.currentUser?.uid ?: run {
                    _uiState.value = PerfilSindicatoEditState.Error("Sin sesión activa")
                    return@launch
                }
                val doc = db.collection("sindicatos").document(uid).get().await()
                if (!doc.exists()) {
                    _uiState.value = PerfilSindicatoEditState.Error("Sindicato no encontrado")
                    return@launch
                }
                // Absent string fields become empty strings and absent numeric fields become 0, so
                // Success never holds nulls.
                _uiState.value = PerfilSindicatoEditState.Success(
                    nombreSindicato     = doc.getString("nombreSindicato") ?: "",
                    descripcion         = doc.getString("descripcion") ?: "",
                    nombreRepresentante = doc.getString("nombreRepresentante") ?: "",
                    telefono            = doc.getString("telefono") ?: "",
                    email               = doc.getString("email") ?: "",
                    cuit                = doc.getString("cuit") ?: "",
                    estado              = doc.getString("estado") ?: "",
                    fotoPerfil          = doc.getString("fotoPerfil") ?: "",
                    fotoPortada         = doc.getString("fotoPortada") ?: "",
                    afiliados           = (doc.getLong("afiliados") ?: 0).toInt(),
                    parosRealizados     = (doc.getLong("parosRealizados") ?: 0).toInt(),
                    participacionPromedio = (doc.getLong("participacionPromedio") ?: 0).toInt()
                )
            } catch (e: Exception) {
                // Any failure, such as network or permission errors, ends in the same generic
                // Error and the exception itself is dropped.
                _uiState.value = PerfilSindicatoEditState.Error("Error al cargar perfil")
            }
        }
    }

    fun guardarCambios(
        nombreSindicato: String,
        descripcion: String,
        nombreRepresentante: String,
        telefono: String
    ) {
        viewModelScope.launch {
            // Without a user this returns silently: the saving flag is never raised and no message
            // is posted.
            val uid = auth.currentUser?.uid ?: return@launch
            _guardando.value = true
            try {
                // update() changes only these four keys, leaving photos, counters, cuit and estado
                // untouched, and it fails if the document does not exist.
                db.collection("sindicatos").document(uid).update(
                    mapOf(
                        "nombreSindicato"     to nombreSindicato,
                        "descripcion"         to descripcion,
                        "nombreRepresentante" to nombreRepresentante,
                        "telefono"            to telefono
                    )
                ).await()
                // Local state is patched only after the write succeeds, so the screen never shows
                // values that were not saved; outside Success the message is still posted.
                val anterior = _uiState.value
                if (anterior is PerfilSindicatoEditState.Success) {
                    _uiState.value = anterior.copy(
                        nombreSindicato     = nombreSindicato,
                        descripcion         = descripcion,
                        nombreRepresentante = nombreRepresentante,
                        telefono            = telefono
                    )
                }
                _mensajeExito.value = "Cambios guardados"
            } catch (e: Exception) {
                _mensajeExito.value = "Error al guardar cambios"
            } finally {
                // Runs on success and failure alike, so the saving indicator always clears once
                // the save attempt ends.
                _guardando.value = false
            }
        }
    }

    fun subirFotoPerfil(uri: Uri, context: Context) {
        viewModelScope.launch {
            val uid = auth.currentUser?.uid ?: return@launch
            _subiendoPerfil.value = true
            try {
                // Reads the whole image into memory; if the resolver returns no stream, the flag
                // is cleared and the method exits without a message.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: run { _subiendoPerfil.value = false; return@launch }
                // The object path is fixed per uid, so each upload replaces the previous profile
                // photo, and its download URL is then written to the document.
                val ref = storage.reference.child("sindicatos/$uid/foto_perfil.jpg")
                ref.putBytes(bytes).await()
                val url = ref.downloadUrl.await().toString()
                db.collection("sindicatos").document(uid).update("fotoPerfil", url).await()
                val anterior = _uiState.value
                if (anterior is PerfilSindicatoEditState.Success) {
                    _uiState.value = anterior.copy(fotoPerfil = url)
                }
                _mensajeExito.value = "Foto de perfil actualizada"
            } catch (e: Exception) {
                _mensajeExito.value = "Error al subir foto de perfil"
            }
            // Placed after try/catch, so it runs after both a successful upload and a caught
            // exception.
            _subiendoPerfil.value = false
        }
    }

    /**
     * Same steps as subirFotoPerfil, but using the cover photo path, the fotoPortada field and its
     * own upload flag.
     */
    fun subirFotoPortada(uri: Uri, context: Context) {
        viewModelScope.launch {
            val uid = auth.currentUser?.uid ?: return@launch
            _subiendoPortada.value = true
            try {
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: run { _subiendoPortada.value = false; return@launch }
                val ref = storage.reference.child("sindicatos/$uid/foto_portada.jpg")
                ref.putBytes(bytes).await()
                val url = ref.downloadUrl.await().toString()
                db.collection("sindicatos").document(uid).update("fotoPortada", url).await()
                val anterior = _uiState.value
                if (anterior is PerfilSindicatoEditState.Success) {
                    _uiState.value = anterior.copy(fotoPortada = url)
                }
                _mensajeExito.value = "Foto de portada actualizada"
            } catch (e: Exception) {
                _mensajeExito.value = "Error al subir foto de portada"
            }
            _subiendoPortada.value = false
        }
    }

    /**
     * Called once the message has been shown, so the same text is not shown again.
     */
    fun limpiarMensaje() {
        _mensajeExito.value = null
    }
}
