// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): the real SDK needs
// Google's servers. Nothing delivers messages here: tests call onNewToken / onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    /**
     * Returns null here; the real service returns a binder that carries message delivery.
     */
    final override fun onBind(intent: Intent?): IBinder? = null
}
