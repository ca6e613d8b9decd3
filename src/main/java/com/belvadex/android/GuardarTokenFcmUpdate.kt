/*
 * Writes the FCM token into the afiliados document for uid, swallowing any exception.
 */
package com.belvadex.android

import kotlinx.coroutines.tasks.await

suspend fun HomeAfiliadoViewModel.guardarTokenFcmUpdate(uid: String, token: String) {
    try {
        db.collection("afiliados").document(uid).update("fcmToken", token).await()
    } catch (e: Exception) {}
}
