// Stand-in for Firebase Authentication (com.google.firebase.auth): the real SDK is not served as a
// Maven package and needs Google's servers. The error sign-in Tasks fail with.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

/** errorCode is e.g. "ERROR_EMAIL_ALREADY_IN_USE", "ERROR_WRONG_PASSWORD"; the message is Firebase's English text. */
class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)
