/*
 * Backs a sindicato's own profile screen with Firebase. On construction it starts a live Firestore
 * listener on the signed-in user's `sindicatos` document and saves the device's messaging token
 * there. Each snapshot is published through `sindicatoState`, then one coroutine recomputes the
 * stored statistics from the `afiliados` and `votaciones` collections and reloads the newest
 * publications. Photo uploads and `publicar` write to Storage first and Firestore second, and
 * report progress and errors through their own StateFlows or callbacks. All work depends on
 * `auth.currentUser` at the moment each call runs.
 */
package com.belvadex.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class SindicatoViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()

    /**
     * Starts as Loading and is moved to Error or Success only by the snapshot listener.
     */
    private val _sindicatoState = MutableStateFlow<SindicatoState>(SindicatoState.Loading)
    val sindicatoState: StateFlow<SindicatoState> = _sindicatoState

    private val _publicaciones = MutableStateFlow<List<PublicacionData>>(emptyList())
    val publicaciones: StateFlow<List<PublicacionData>> = _publicaciones

    private val _isPublicando = MutableStateFlow(false)
    val isPublicando: StateFlow<Boolean> = _isPublicando

    private val _isSubiendoFoto = MutableStateFlow(false)
    val isSubiendoFoto: StateFlow<Boolean> = _isSubiendoFoto

    /** The last photo upload's failure, shown under the cover; a new upload clears it. */
    private val _errorFoto = MutableStateFlow("")
    val errorFoto: StateFlow<String> = _errorFoto

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing

    /**
     * Set only when the listener starts with a signed-in user; if there was no session it stays
     * blank and `refresh` does nothing.
     */
    private var uidActual = ""
    /**
     * Kept so the listener can be removed before a new one is registered and in `onCleared`.
     */
    private var sindicatoListener: ListenerRegistration? = null

    init {
        iniciarListenerSindicato()
        guardarTokenFCM()
    }

    private fun guardarTokenFCM() {
        // The token arrives asynchronously, so the uid is read only then. A signed-out user skips
        // the write. Any failure is swallowed, including the one Firestore raises when `update`
        // targets a document that does not exist.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            val uid = auth.currentUser?.uid ?: return@addOnSuccessListener
            viewModelScope.launch {
                try {
                    db.collection("sindicatos").document(uid)
                        .update("fcmToken", token)
                        .await()
                } catch (_: Exception) {}
            }
        }
    }

    // ── Tiempo real para datos del sindicato ──────────────────────────────
    private fun iniciarListenerSindicato() {
        // Without a session the state becomes Error and no listener is attached.
        val uid = auth.currentUser?.uid ?: run {
            _sindicatoState.value = SindicatoState.Error("No hay sesión activa")
            return
        }
        uidActual = uid

        // Removing any earlier registration keeps at most one listener writing to the state.
        sindicatoListener?.remove()
        sindicatoListener = db.collection("sindicatos").document(uid)
            .addSnapshotListener { doc, error ->
                if (error != null) {
                    _sindicatoState.value = SindicatoState.Error("Error al cargar datos")
                    return@addSnapshotListener
                }
                if (doc == null || !doc.exists()) {
                    _sindicatoState.value = SindicatoState.Error("Sindicato no encontrado")
                    return@addSnapshotListener
                }

                // Missing fields fall back to an empty string or 0, and stored longs are narrowed
                // to Int.
                val data = SindicatoData(
                    uid                   = uid,
                    nombreSindicato       = doc.getString("nombreSindicato") ?: "",
                    descripcion           = doc.getString("descripcion") ?: "",
                    cuit                  = doc.getString("cuit") ?: "",
                    nombreRepresentante   = doc.getString("nombreRepresentante") ?: "",
                    telefono              = doc.getString("telefono") ?: "",
                    email                 = doc.getString("email") ?: "",
                    estado                = doc.getString("estado") ?: "",
                    afiliados             = (doc.getLong("afiliados") ?: 0).toInt(),
                    parosRealizados       = (doc.getLong("parosRealizados") ?: 0).toInt(),
                    participacionPromedio = (doc.getLong("participacionPromedio") ?: 0).toInt(),
                    fotoPerfil            = doc.getString("fotoPerfil") ?: "",
                    fotoPortada           = doc.getString("fotoPortada") ?: ""
                )
                _sindicatoState.value = SindicatoState.Success(data)

                // Al iniciar, recalcular estadísticas reales y cargar publicaciones
                viewModelScope.launch {
                    recalcularEstadisticas(uid)
                    cargarPublicaciones(uid)
                }
            }
    }

    // ── Refresh manual (publicaciones) ────────────────────────────────────
    fun refresh() {
        viewModelScope.launch {
            _isRefreshing.value = true
            // `cargarPublicaciones` already catches its own failures. The flag is reset on every
            // path, so the spinner always stops.
            try { if (uidActual.isNotBlank()) cargarPublicaciones(uidActual) } catch (_: Exception) {}
            _isRefreshing.value = false
        }
    }

    // ── Recalcular estadísticas reales desde votaciones y afiliados ──────
    private suspend fun recalcularEstadisticas(uid: String) {
        // Any query or write failure is swallowed, leaving the stored statistics as they were.
        try {
            // Contar afiliados aprobados
            val afiliadosSnap = db.collection("afiliados")
                .whereEqualTo("sindicatoUid", uid)
                .whereEqualTo("estado", "aprobado")
                .get().await()
            val totalAfiliados = afiliadosSnap.size()

            // Contar votaciones finalizadas
            val parosSnap = db.collection("votaciones")
                .whereEqualTo("sindicatoUid", uid)
                .whereEqualTo("estado", "finalizada")
                .get().await()
            val totalParos = parosSnap.size()

            // Calcular participación promedio
            val participacion = if (totalParos > 0 && totalAfiliados > 0) {
                parosSnap.documents.sumOf { doc ->
                    val totalVotos = (doc.getLong("totalVotos") ?: 0).toInt()
                    if (totalAfiliados > 0) (totalVotos * 100.0 / totalAfiliados) else 0.0
                }.let { (it / totalParos).toInt().coerceIn(0, 100) }
            } else 0

            // Actualizar Firestore con valores reales
            db.collection("sindicatos").document(uid).update(
                mapOf(
                    "afiliados"            to totalAfiliados,
                    "parosRealizados"      to totalParos,
                    "participacionPromedio" to participacion
                )
            ).await()
        } catch (_: Exception) {}
    }

    // ── Foto de perfil ────────────────────────────────────────────────────
    fun subirFotoPerfil(uri: Uri) {
        viewModelScope.launch {
            // Both photo uploads share this flag and `_errorFoto`, so the screen cannot tell which
            // upload is running or failed.
            _isSubiendoFoto.value = true
            _errorFoto.value = ""
            try {
                val uid = auth.currentUser?.uid ?: return@launch
                // The fixed file name makes each upload replace the previous profile photo in
                // Storage.
                val ref = storage.reference.child("sindicatos/$uid/foto_perfil.jpg")
                ref.putFile(uri).await()
                val url = ref.downloadUrl.await().toString()
                db.collection("sindicatos").document(uid).update("fotoPerfil", url).await()
            } catch (e: Exception) { _errorFoto.value = "Error al subir la foto de perfil: ${e.message}" }
            // Runs after success or after a caught exception.
            _isSubiendoFoto.value = false
        }
    }

    // ── Foto de portada ───────────────────────────────────────────────────
    fun subirFotoPortada(uri: Uri) {
        viewModelScope.launch {
            _isSubiendoFoto.value = true
            _errorFoto.value = ""
            try {
                val uid = auth.currentUser?.uid ?: return@launch
                // Same sequence as the profile photo (upload, fetch URL, store it), but with the
                // cover's fixed path and the `fotoPortada` field.
                val ref = storage.reference.child("sindicatos/$uid/foto_portada.jpg")
                ref.putFile(uri).await()
                val url = ref.downloadUrl.await().toString()
                db.collection("sindicatos").document(uid).update("fotoPortada", url).await()
            } catch (e: Exception) { _errorFoto.value = "Error al subir la foto de portada: ${e.message}" }
            _isSubiendoFoto.value = false
        }
    }

    // ── Compartir link de afiliación ──────────────────────────────────────
    fun compartirLink(context: Context) {
        // Does nothing when no user is signed in.
        val uid = auth.currentUser?.uid ?: return
        val link = "https://sindicatos.example/afiliarse?sindicato=$uid"
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "Unite a nuestro sindicato en Paro App: $link")
        }
        // The chooser lets the user pick the app that receives the plain-text share.
        context.startActivity(Intent.createChooser(intent, "Compartir link de afiliación"))
    }

    // ── Publicaciones ─────────────────────────────────────────────────────
    private fun tiempoRelativo(timestamp: Timestamp): String {
        // Integer division truncates each unit. For example, 90 minutes gives 1 hora ("Hace 1
        // hora"), 30 hours gives 1 día, and 50 hours gives 2 días. A timestamp in the future makes
        // `diff` negative and falls into the first branch. The text is fixed when posts load and
        // only changes on the next reload.
        val ahora = System.currentTimeMillis()
        val diff = ahora - timestamp.toDate().time
        val horas = diff / (1000 * 60 * 60)
        val dias = horas / 24
        return when {
            horas < 1 -> "Hace menos de 1 hora"
            horas < 24 -> "Hace $horas hora${if (horas > 1) "s" else ""}"
            dias == 1L -> "Hace 1 día"
            else -> "Hace $dias días"
        }
    }

    private suspend fun cargarPublicaciones(uid: String) {
        try {
            // Fetches the 20 newest posts by `timestamp`. Firestore ordering leaves out documents
            // that lack that field.
            val snap = db.collection("sindicatos").document(uid)
                .collection("publicaciones")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(20)
                .get().await()
            _publicaciones.value = snap.documents.map { doc ->
                val ts = doc.getTimestamp("timestamp")
                PublicacionData(
                    id        = doc.id,
                    texto     = doc.getString("texto") ?: "",
                    fecha     = if (ts != null) tiempoRelativo(ts) else "",
                    pulgares  = (doc.getLong("pulgares") ?: 0).toInt(),
                    negativos = (doc.getLong("negativos") ?: 0).toInt(),
                    mediaUrl  = doc.getString("mediaUrl") ?: "",
                    mediaType = doc.getString("mediaType") ?: ""
                )
            }
        } catch (_: Exception) {
            // Any failure clears the list rather than keeping stale posts.
            _publicaciones.value = emptyList()
        }
    }

    /**
     * Media is uploaded before the post document is written, so the document can store the
     * download URL. If either step throws, `onError` receives the message.
     */
    fun publicar(texto: String, mediaUri: Uri?, mediaType: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            _isPublicando.value = true
            try {
                // The early return skips the reset at the end of the coroutine, so the flag is
                // cleared here.
                val uid = auth.currentUser?.uid ?: run {
                    onError("No hay sesión activa")
                    _isPublicando.value = false
                    return@launch
                }

                var mediaUrl = ""
                // Media is uploaded only when both a URI and a type are given. The type "video"
                // gets the `.mp4` extension, and anything else gets `.jpg`.
                if (mediaUri != null && mediaType.isNotBlank()) {
                    val extension = if (mediaType == "video") "mp4" else "jpg"
                    // A millisecond timestamp in the file name gives each upload its own object,
                    // unlike the fixed profile and cover paths.
                    val ref = storage.reference.child(
                        "sindicatos/$uid/publicaciones/${System.currentTimeMillis()}.$extension"
                    )
                    ref.putFile(mediaUri).await()
                    mediaUrl = ref.downloadUrl.await().toString()
                }

                // Reaction counters start at 0, and the timestamp is the device's clock at the
                // time of posting.
                val data = hashMapOf(
                    "texto"     to texto,
                    "timestamp" to Timestamp.now(),
                    "pulgares"  to 0,
                    "negativos" to 0,
                    "mediaUrl"  to mediaUrl,
                    "mediaType" to mediaType
                )
                db.collection("sindicatos").document(uid)
                    .collection("publicaciones").add(data).await()
                // `onSuccess` is called after the reload, even if the reload failed and emptied
                // the list.
                cargarPublicaciones(uid)
                onSuccess()
            } catch (e: Exception) {
                onError("Error al publicar: ${e.message}")
            }
            _isPublicando.value = false
        }
    }

    /**
     * Coroutines in `viewModelScope` are cancelled by the ViewModel itself; the Firestore listener
     * must be removed explicitly.
     */
    override fun onCleared() {
        super.onCleared()
        sindicatoListener?.remove()
    }
}
