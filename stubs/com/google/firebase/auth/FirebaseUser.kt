// Stand-in for Firebase Authentication (com.google.firebase.auth): the real SDK is not served as a
// Maven package and needs Google's servers. The signed-in account.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task

/** providerData holds one entry per sign-in method: "password" and/or "google.com". */
class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val providerData: List<UserInfo>
) {
    /** Removes the account; signed in, it is also signed out. */
    fun delete(): Task<Void> = FirebaseAuth.getInstance().delete(uid)

    override fun toString() = "FirebaseUser($uid, $email, ${providerData.map { it.providerId }})"
}

/**
 * This has only providerId; the real UserInfo also gives uid, email and displayName.
 */
class UserInfo internal constructor(val providerId: String)
