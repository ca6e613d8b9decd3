/*
 * Receives Firebase Cloud Messaging events: it stores the device's refreshed token in Firestore
 * and turns each incoming message into a system notification. onNewToken looks for the signed-in
 * user's uid in "afiliados" and writes fcmToken there, or into "sindicatos" when no such document
 * exists. onMessageReceived takes the title and body from the notification payload, then from the
 * data map, and maps the data "tipo" to a channel and a fixed id. mostrarNotificacion then
 * registers the channels through crearCanales before it posts.
 */
package com.belvadex.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ParoFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        const val CHANNEL_VOTACIONES = "canal_votaciones"
        const val CHANNEL_PAROS      = "canal_paros"
        const val CHANNEL_GENERAL    = "canal_general"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Guardar token en Firestore
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // With no signed-in user the return above leaves the new token unsaved.
        val db  = FirebaseFirestore.getInstance()
        db.collection("afiliados").document(uid).get().addOnSuccessListener { doc ->
            if (doc.exists()) {
                db.collection("afiliados").document(uid).update("fcmToken", token)
            } else {
                // Firestore update needs an existing document, so this write only lands when the
                // uid has a "sindicatos" document; only the lookup's success path is handled.
                db.collection("sindicatos").document(uid).update("fcmToken", token)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // A missing "tipo" becomes "" and falls through to the general channel with id 1000.
        val tipo   = message.data["tipo"] ?: ""
        // Each field checks the notification payload first, then the data map, then a default:
        // with no notification and data titulo "Aviso", the title is "Aviso".
        val titulo = message.notification?.title
            ?: message.data["titulo"]
            ?: "Paro App"
        val cuerpo = message.notification?.body
            ?: message.data["cuerpo"]
            ?: ""

        // Ids are fixed per type, so a second "paro_iniciado" replaces the first one on screen
        // instead of stacking.
        when (tipo) {
            "nueva_votacion" ->
                mostrarNotificacion(titulo, cuerpo, CHANNEL_VOTACIONES, 1001)
            "paro_iniciado" ->
                mostrarNotificacion(titulo, cuerpo, CHANNEL_PAROS, 1002)
            "paro_finalizado" ->
                mostrarNotificacion(titulo, cuerpo, CHANNEL_PAROS, 1003)
            else ->
                mostrarNotificacion(titulo, cuerpo, CHANNEL_GENERAL, 1000)
        }
    }

    private fun mostrarNotificacion(titulo: String, cuerpo: String, channelId: String, notifId: Int) {
        // Runs on every notification; creating a channel whose id already exists does not reset
        // what the user has set on it.
        crearCanales()

        // Al tocar la notificación abre la app
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // notifId doubles as the request code, so each type gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val pendingIntent = PendingIntent.getActivity(
            this, notifId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notif = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.logo_icono)
            .setContentTitle(titulo)
            .setContentText(cuerpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(cuerpo))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setColor(0xFF8C00)   // naranja
            .build()

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notifId, notif)
    }

    private fun crearCanales() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Canal: nuevas votaciones (alta prioridad)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_VOTACIONES, "Votaciones", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Notificaciones de votaciones activas"
            }
        )
        // Canal: paros (alta prioridad)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_PAROS, "Paros", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Notificaciones de inicio y fin de paros"
            }
        )
        // Canal: general
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_GENERAL, "General", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Notificaciones generales"
            }
        )
    }
}
