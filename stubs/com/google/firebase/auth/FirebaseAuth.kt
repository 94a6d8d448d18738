// Stand-in for Firebase Auth (a sign-in service): accounts live in the in-process FirebaseBackend.
// Email/password accounts, Google ID tokens from the credentials stand-in, and custom tokens minted
// by the backend's pollLinkCode. Failures carry Firebase's own messages.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseBackend
import org.json.JSONObject

class FirebaseUser internal constructor(val uid: String, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

class FirebaseAuth private constructor(private val server: FirebaseBackend) {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    val currentUser: FirebaseUser?
        get() = synchronized(server) { server.currentUser?.let { FirebaseUser(it.uid, it.email) } }

    /** Called once now with the current user, then on every sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) = synchronized(server) {
        server.authListeners += { listener.onAuthStateChanged(this) }
        listener.onAuthStateChanged(this)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = auth {
        checkEmail(email)
        if (password.length < 6) fail("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")
        if (server.userByEmail(email) != null) fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        server.newUser(email, password)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = auth {
        checkEmail(email)
        val user = server.userByEmail(email) ?: noUser()
        if (user.passwordHash != FirebaseBackend.hash(password)) {
            fail("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
        }
        user
    }

    /** Accepts a Google ID token: its payload names the Google account's email. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = auth {
        val email = runCatching {
            val payload = credential.idToken!!.split('.')[1]
            JSONObject(String(Base64.decode(payload, Base64.URL_SAFE))).getString("email")
        }.getOrNull() ?: fail("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.")
        server.userByEmail(email) ?: server.newUser(email, null)
    }

    fun signInWithCustomToken(token: String): Task<AuthResult> = auth {
        val uid = server.customTokens[token] ?: fail("ERROR_INVALID_CUSTOM_TOKEN", "The custom token format is incorrect. Please check the documentation.")
        server.users.firstOrNull { it.uid == uid } ?: noUser()
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = synchronized(server) {
        try {
            checkEmail(email)
            server.userByEmail(email) ?: noUser()
            Tasks.forResult(null)
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }
    }

    fun signOut() = synchronized(server) { server.signIn(null) }

    private fun auth(block: () -> FirebaseBackend.User): Task<AuthResult> = synchronized(server) {
        try {
            val user = block()
            server.signIn(user)
            Tasks.forResult(AuthResult(FirebaseUser(user.uid, user.email)))
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }
    }

    private fun checkEmail(email: String) {
        if (!EMAIL.matches(email)) fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
    }

    private fun noUser(): Nothing = fail(
        "ERROR_USER_NOT_FOUND",
        "There is no user record corresponding to this identifier. The user may have been deleted.",
    )

    private fun fail(code: String, message: String): Nothing = throw FirebaseAuthException(code, message)

    companion object {
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private val instances = java.util.WeakHashMap<FirebaseBackend, FirebaseAuth>()

        @JvmStatic
        fun getInstance(): FirebaseAuth = FirebaseBackend.get().let { server ->
            synchronized(instances) { instances.getOrPut(server) { FirebaseAuth(server) } }
        }
    }
}
