// Stand-in for Firebase Authentication (com.google.firebase.auth): the real SDK is not served as a
// Maven package and needs Google's servers. The result of a sign-in Task.
package com.google.firebase.auth

/**
 * This carries only user; the real AuthResult also gives additionalUserInfo and credential.
 */
class AuthResult internal constructor(val user: FirebaseUser?)
