// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): the real SDK needs
// Google's servers. The registration token is a random string made once per process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    /** This install's token (the same for the whole process). */
    val token: Task<String> get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()
        // Random and new in each process, unlike the real token, which FCM issues and keeps across
        // restarts.
        private val installToken = "stand-in-fcm-" + UUID.randomUUID().toString().replace("-", "")

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
