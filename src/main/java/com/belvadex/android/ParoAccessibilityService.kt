/*
 * Accessibility service that watches Firestore "votaciones" documents for the union stored in
 * preferences and turns on app blocking once a strike is active or its scheduled start time has
 * passed. The snapshot listener sets the shared state: the blocked package set, the start time,
 * the vote id and the `paroActivo` flag. The main-thread handler then either retries connection or
 * polls the start time every 30 s. Window-change events read that state and open `MainActivity` as
 * a block screen over a blocked app. When a strike starts by time, the vote document is rewritten
 * to "paro_activo", which fires the listener again.
 */
package com.belvadex.android

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class ParoAccessibilityService : AccessibilityService() {

    companion object {
        const val TAG = "ParoService"
    }

    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()

    /**
     * Holds the single live query registration; each `iniciarListener` call removes the previous
     * one before creating a new one.
     */
    private var paroListener: ListenerRegistration? = null
    /**
     * Gate for blocking in `onAccessibilityEvent`; it is only set true when `appsBloqueadas` is
     * non-empty or a scheduled time has been reached.
     */
    private var paroActivo: Boolean = false
    /**
     * Strike start in epoch milliseconds; 0 means no scheduled start, and both the runnable and
     * the event handler skip time checks while it is 0 or less.
     */
    private var fechaInicioParo: Long = 0L
    private var appsBloqueadas: Set<String> = emptySet()
    /**
     * Empty string means there is no current vote, so no Firestore update or scoring event is
     * written for it.
     */
    private var votacionId: String = ""
    // sindicatoUid del listener activo, usado al registrar una desinstalación durante el paro
    private var sindicatoUidActual: String = ""
    /**
     * Main-looper handler, shared by the 30 s retry of `iniciarListener` and the polling runnable,
     * so `onDestroy` can clear both at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.d(TAG, "✅ Servicio de accesibilidad conectado")
        iniciarListener()
    }

    private fun iniciarListener() {
        val prefs: SharedPreferences =
            applicationContext.getSharedPreferences("paro_app_prefs", Context.MODE_PRIVATE)
        // A missing `apps_seleccionadas` set becomes empty, which later means "block every app the
        // strike lists".
        val sindicatoUid: String? = prefs.getString("sindicato_uid", null)
        val appsSeleccionadas: Set<String> =
            prefs.getStringSet("apps_seleccionadas", emptySet()) ?: emptySet()

        Log.d(TAG, "sindicatoUid: $sindicatoUid")
        Log.d(TAG, "appsSeleccionadas: $appsSeleccionadas")

        if (sindicatoUid.isNullOrBlank()) {
            Log.w(TAG, "⚠️ sindicatoUid vacío — reintentando en 30s")
            // Each retry re-reads the preferences, so the listener starts as soon as a union id is
            // saved.
            handler.postDelayed({ iniciarListener() }, 30_000L)
            return
        }

        sindicatoUidActual = sindicatoUid

        // Drops any earlier registration so that repeated calls never leave two listeners writing
        // the same state.
        paroListener?.remove()

        paroListener = db.collection("votaciones")
            .whereEqualTo("sindicatoUid", sindicatoUid)
            .whereIn("estado", listOf("paro_aprobado", "paro_activo"))
            .addSnapshotListener { snap, error ->
                if (error != null) {
                    Log.e(TAG, "❌ Error Firestore: ${error.message}")
                    return@addSnapshotListener
                }

                // Cancels any pending poll before re-evaluating, so that at most one polling chain
                // exists after each snapshot.
                handler.removeCallbacks(chequeoHoraRunnable)

                if (snap == null || snap.isEmpty) {
                    Log.d(TAG, "📭 Sin paros — desbloqueando")
                    // No matching vote clears all strike state, which also stops blocking
                    // immediately.
                    paroActivo = false
                    appsBloqueadas = emptySet()
                    fechaInicioParo = 0L
                    votacionId = ""
                    return@addSnapshotListener
                }

                // Only the first matching document is used; the query sets no ordering.
                val doc = snap.documents.first()
                val estadoParo: String = doc.getString("estado") ?: ""
                votacionId = doc.id
                Log.d(TAG, "📋 Estado detectado: $estadoParo — id: $votacionId")

                // A field that is not a list yields an empty set, and with nothing to block
                // `paroActivo` stays false.
                val appsDelParo: Set<String> = (doc.get("appsAfectadas") as? List<String>)?.toSet()
                    ?: emptySet()

                val appsABloquear: Set<String> = if (appsSeleccionadas.isEmpty()) {
                    appsDelParo
                } else {
                    // Example: `appsAfectadas` [a, b, c] with selected {b, d} blocks only {b}.
                    appsDelParo.intersect(appsSeleccionadas)
                }

                appsBloqueadas = appsABloquear

                if (estadoParo == "paro_activo") {
                    paroActivo = appsBloqueadas.isNotEmpty()
                    Log.d(TAG, "🚨 PARO ACTIVO — bloqueando: $appsBloqueadas")

                } else if (estadoParo == "paro_aprobado") {
                    val fechaParoTimestamp = doc.getTimestamp("fechaParo")
                    // A missing `fechaParo` falls back to now, so the next check treats the strike
                    // as already started.
                    fechaInicioParo = fechaParoTimestamp?.toDate()?.time
                        ?: System.currentTimeMillis()

                    val ahora = System.currentTimeMillis()
                    if (ahora >= fechaInicioParo) {
                        paroActivo = appsBloqueadas.isNotEmpty()
                        Log.d(TAG, "⏰ Hora ya pasada — activando bloqueo ahora")
                        // Actualizar Firestore igual que el chequeo periódico
                        if (votacionId.isNotBlank()) {
                            // This write changes the state to "paro_activo", so the listener fires
                            // again and takes the branch above.
                            db.collection("votaciones").document(votacionId)
                                .update(mapOf(
                                    "estado" to "paro_activo",
                                    "paroIniciadoAt" to Timestamp.now()
                                ))
                        }
                    } else {
                        paroActivo = false
                        // Whole minutes via integer division, e.g. 150 000 ms left gives 2.
                        val minutosRestantes = (fechaInicioParo - ahora) / 60000
                        Log.d(TAG, "⏳ Paro programado — faltan $minutosRestantes minutos")
                        handler.postDelayed(chequeoHoraRunnable, 30_000L)
                    }
                }
            }
    }

    private val chequeoHoraRunnable = object : Runnable {
        override fun run() {
            // Returns without rescheduling, which ends the polling chain once blocking is active
            // or there is nothing to wait for.
            if (appsBloqueadas.isEmpty() || fechaInicioParo <= 0L || paroActivo) return

            val ahora = System.currentTimeMillis()
            if (ahora >= fechaInicioParo) {
                paroActivo = true
                Log.d(TAG, "⏰ Hora del paro alcanzada — activando bloqueo")
                if (votacionId.isNotBlank()) {
                    db.collection("votaciones").document(votacionId)
                        .update(mapOf(
                            "estado" to "paro_activo",
                            "paroIniciadoAt" to Timestamp.now()
                        ))
                        .addOnSuccessListener { Log.d(TAG, "✅ Firestore actualizado a paro_activo") }
                        .addOnFailureListener { Log.e(TAG, "❌ Error actualizando Firestore: ${it.message}") }
                }
            } else {
                val minutosRestantes = (fechaInicioParo - ahora) / 60000
                Log.d(TAG, "⏳ Esperando inicio del paro — faltan $minutosRestantes minutos")
                // Reposts itself, so polling continues every 30 s until the start time is reached.
                handler.postDelayed(this, 30_000L)
            }
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only foreground window changes are checked, which is when a new app comes to the front.
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return

        val packageName = event.packageName?.toString() ?: return

        // Activates on any window change as soon as the start time is reached, instead of waiting
        // up to 30 s for the next poll.
        if (!paroActivo && appsBloqueadas.isNotEmpty() && fechaInicioParo > 0L) {
            val ahora = System.currentTimeMillis()
            if (ahora >= fechaInicioParo) {
                paroActivo = true
                handler.removeCallbacks(chequeoHoraRunnable)
                Log.d(TAG, "⏰ Hora alcanzada en evento — activando bloqueo")
                if (votacionId.isNotBlank()) {
                    db.collection("votaciones").document(votacionId)
                        .update(mapOf(
                            "estado" to "paro_activo",
                            "paroIniciadoAt" to Timestamp.now()
                        ))
                }
            }
        }

        if (!paroActivo) return
        // Skips this app's own package, so the block screen it opens does not trigger blocking
        // again.
        if (packageName == applicationContext.packageName) return
        // Packages under these prefixes are never blocked, even if the strike lists them.
        if (packageName.startsWith("com.android") || packageName.startsWith("com.samsung")) return

        Log.d(TAG, "📱 App abierta: $packageName")

        if (packageName in appsBloqueadas) {
            Log.d(TAG, "🛑 BLOQUEANDO: $packageName")
            mostrarPantallaBloqueo(packageName)
        }
    }

    private fun mostrarPantallaBloqueo(packageName: String) {
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            // `NEW_TASK` is required to start an activity from a service context; `CLEAR_TOP`
            // reuses an existing `MainActivity` instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("PARO_ACTIVO", true)
            putExtra("APP_BLOQUEADA", packageName)
        }
        applicationContext.startActivity(intent)
    }

    override fun onInterrupt() {
        Log.w(TAG, "⚠️ Servicio interrumpido")
        // Stops polling and the listener, then rebuilds both from the current preferences.
        handler.removeCallbacks(chequeoHoraRunnable)
        paroListener?.remove()
        // The service keeps running after an interruption, so it goes on following the strike.
        iniciarListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.w(TAG, "⚠️ Servicio destruido")
        handler.removeCallbacks(chequeoHoraRunnable)
        // Also a pending retry of iniciarListener, which would register on a destroyed service.
        handler.removeCallbacksAndMessages(null)
        paroListener?.remove()

        // Si el servicio es destruido a mitad del paro, registrar desinstalación
        if (paroActivo && votacionId.isNotBlank() && sindicatoUidActual.isNotBlank()) {
            // Without a signed-in user, nothing is recorded.
            val uid = auth.currentUser?.uid ?: return
            Log.w(TAG, "🚨 Servicio destruido durante paro activo — registrando desinstalación")
            // Adds one scoring event per destruction while blocking is active, tied to the stored
            // union id and vote id.
            db.collection("eventos_scoring").add(
                hashMapOf(
                    "tipo" to "desinstalacion_durante_paro",
                    "afiliadoUid" to uid,
                    "sindicatoUid" to sindicatoUidActual,
                    "votacionId" to votacionId,
                    "fecha" to Timestamp.now()
                )
            )
        }
    }
}
