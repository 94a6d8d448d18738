// Stand-in for Firebase Auth (a sign-in service): accounts live in the in-process
// FirebaseBackend. Email/password accounts, Google ID tokens from the credentials stand-in, and
// custom tokens minted by the backend's pollLinkCode. Failures carry Firebase's own messages.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseBackend
import org.json.JSONObject

/** The signed-in account. */
class FirebaseUser internal constructor(val uid: String, val email: String?)

/** The outcome of a sign-in. */
class AuthResult internal constructor(val user: FirebaseUser?)

/** A credential from another provider; here a Google ID token. */
class AuthCredential internal constructor(internal val idToken: String?)

/** Turns a Google ID token into a credential. */
object GoogleAuthProvider {
    /** A credential of [idToken]; the access token is not needed. */
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(idToken)
}

/** A failed auth call, with Firebase's error code. */
class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

/** The auth client over the process's backend; every call completes at once. */
class FirebaseAuth private constructor(private val server: FirebaseBackend) {
    /** Hears of sign-ins and sign-outs. */
    fun interface AuthStateListener {
        /** The signed-in user of [auth] may have changed. */
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    val currentUser: FirebaseUser?
        get() = synchronized(server) {
            server.currentUser?.let { FirebaseUser(it.uid, it.email) }
        }

    /** Called once now with the current user, then on every sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) = synchronized(server) {
        server.authListeners += { listener.onAuthStateChanged(this) }
        listener.onAuthStateChanged(this)
    }

    /** Creates an account and signs it in; the email must be new and the password 6 or longer. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = auth {
        checkEmail(email)
        if (password.length < 6) {
            fail(
                "ERROR_WEAK_PASSWORD",
                "The given password is invalid. [ Password should be at least 6 characters ]",
            )
        }
        if (server.userByEmail(email) != null) {
            fail(
                "ERROR_EMAIL_ALREADY_IN_USE",
                "The email address is already in use by another account.",
            )
        }
        server.newUser(email, password)
    }

    /** Signs in an email account whose password matches. */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = auth {
        checkEmail(email)
        val user = server.userByEmail(email) ?: noUser()
        if (user.passwordHash != FirebaseBackend.hash(password)) {
            fail(
                "ERROR_WRONG_PASSWORD",
                "The password is invalid or the user does not have a password.",
            )
        }
        user
    }

    /** Accepts a Google ID token: its payload names the Google account's email. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = auth {
        val email = runCatching {
            val payload = credential.idToken!!.split('.')[1]
            JSONObject(String(Base64.decode(payload, Base64.URL_SAFE))).getString("email")
        }.getOrNull() ?: fail(
            "ERROR_INVALID_CREDENTIAL",
            "The supplied auth credential is malformed or has expired.",
        )
        // The first Google sign-in of an email creates its account.
        server.userByEmail(email) ?: server.newUser(email, null)
    }

    /** Signs in the account that a claimed link code's token was minted for. */
    fun signInWithCustomToken(token: String): Task<AuthResult> = auth {
        val uid = server.customTokens[token] ?: fail(
            "ERROR_INVALID_CUSTOM_TOKEN",
            "The custom token format is incorrect. Please check the documentation.",
        )
        server.users.firstOrNull { it.uid == uid } ?: noUser()
    }

    /** Succeeds for an account's email; no mail leaves this machine. */
    fun sendPasswordResetEmail(email: String): Task<Void> = synchronized(server) {
        try {
            checkEmail(email)
            server.userByEmail(email) ?: noUser()
            Tasks.forResult(null)
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }
    }

    /** Signs the current account out. */
    fun signOut() = synchronized(server) { server.signIn(null) }

    /** Runs a sign-in: the account [block] returns is signed in, a failure fails the task. */
    private fun auth(block: () -> FirebaseBackend.User): Task<AuthResult> = synchronized(server) {
        try {
            val user = block()
            server.signIn(user)
            Tasks.forResult(AuthResult(FirebaseUser(user.uid, user.email)))
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }
    }

    /** Fails unless [email] looks like an email address. */
    private fun checkEmail(email: String) {
        if (!EMAIL.matches(email)) {
            fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        }
    }

    /** Fails as Firebase does for an unknown account. */
    private fun noUser(): Nothing = fail(
        "ERROR_USER_NOT_FOUND",
        "There is no user record corresponding to this identifier. The user may have been deleted.",
    )

    /** Fails the call with Firebase's [code] and [message]. */
    private fun fail(code: String, message: String): Nothing =
        throw FirebaseAuthException(code, message)

    companion object {
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private val instances = java.util.WeakHashMap<FirebaseBackend, FirebaseAuth>()

        /** The client of the running Application's backend. */
        @JvmStatic
        fun getInstance(): FirebaseAuth = FirebaseBackend.get().let { server ->
            synchronized(instances) { instances.getOrPut(server) { FirebaseAuth(server) } }
        }
    }
}
