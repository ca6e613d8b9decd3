// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): the real SDK needs
// Google's servers. A received message; tests build one with the public constructor.
package com.google.firebase.messaging

/**
 * The real RemoteMessage is built from a Bundle, not from these arguments.
 */
class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}
