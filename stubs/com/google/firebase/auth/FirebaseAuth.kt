// Stand-in for Firebase Authentication (com.google.firebase.auth): the real SDK is not served as a
// Maven package and needs Google's servers. Accounts live in memory, one FirebaseAuth per process.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

/** Sign-in service with email/password and Google accounts; every Task is already complete. */
class FirebaseAuth private constructor() {

    private class Account(val uid: String, val email: String, var password: String?, var displayName: String?) {
        val providers = LinkedHashSet<String>()
        fun toUser() = FirebaseUser(uid, email, displayName, providers.map { UserInfo(it) })
    }

    /** Accounts by lower-case email. */
    private val accounts = HashMap<String, Account>()

    /**
     * This starts null in every process, whereas the real SDK restores the last signed-in user
     * from device storage.
     */
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Creates the account and signs it in. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        checkNotEmpty(email, password)
        checkEmailFormat(email)
        if (email.lowercase() in accounts) fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        if (password.length < 6) fail("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")
        val account = Account(newUid(), email, password, null).apply { providers.add("password") }
        accounts[email.lowercase()] = account
        account
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        checkNotEmpty(email, password)
        checkEmailFormat(email)
        val account = accounts[email.lowercase()]
            ?: fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.")
        if (account.password != password) fail("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
        account
    }

    /** Google credentials only: the id token's email picks the account (created on first use). */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = attempt {
        val (email, name) = GoogleAuthProvider.decode(credential.idToken)
            ?: fail("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.")
        val account = accounts.getOrPut(email.lowercase()) { Account(newUid(), email, null, null) }
        if (account.displayName == null) account.displayName = name
        account.providers.add(GoogleAuthProvider.PROVIDER_ID)
        account
    }

    fun signOut() {
        currentUser = null
    }

    internal fun delete(uid: String): Task<Void> {
        synchronized(accounts) { accounts.values.removeAll { it.uid == uid } }
        if (currentUser?.uid == uid) signOut()
        return Tasks.forResult(null)
    }

    /**
     * This returns an already completed Task; the real SDK completes sign-in Tasks later, after a
     * server round trip.
     */
    private fun attempt(signIn: () -> Account): Task<AuthResult> = try {
        val user = synchronized(accounts) { signIn() }.toUser()
        currentUser = user
        Tasks.forResult(AuthResult(user))
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }

    private fun checkNotEmpty(email: String, password: String) =
        require(email.isNotEmpty() && password.isNotEmpty()) { "Given String is empty or null" }

    private fun checkEmailFormat(email: String) {
        val at = email.indexOf('@')
        if (at <= 0 || email.indexOf('.', at) < 0) fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
    }

    /**
     * This is always the base FirebaseAuthException, while the real SDK throws subclasses such as
     * FirebaseAuthUserCollisionException or FirebaseAuthInvalidCredentialsException.
     */
    private fun fail(code: String, message: String): Nothing = throw FirebaseAuthException(code, message)

    private fun newUid(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..28).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    companion object {
        private val instance = FirebaseAuth()
        private val random = SecureRandom()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        /** Test hook: forgets every account and signs out. */
        @JvmStatic
        fun resetForTests() {
            synchronized(instance.accounts) { instance.accounts.clear() }
            instance.signOut()
        }
    }
}
