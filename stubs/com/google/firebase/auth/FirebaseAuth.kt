// Stands in for Firebase Authentication (com.google.firebase:firebase-auth, not served): accounts are kept in
// memory. A credential from a finished phone verification (see PhoneAuthProvider) or a non-blank Facebook
// token signs in; each phone number / Facebook token always gets the same uid. Sign-in, sign-out and the
// auth-state listeners run on the main looper; a listener is also called once when it is added, as Firebase does.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Signs in by turning a credential into a uid, the name-based UUID without dashes of
 * "phone:<number>" for a verified phone credential or "<provider>:<token>" otherwise. On the main
 * looper it sets currentUser, tells every listener, then completes the task; a rejected credential
 * fails the task with FirebaseAuthInvalidCredentialsException.
 */
class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    var currentUser: FirebaseUser? = null
        private set
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        onMain { listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        onMain {
            try {
                val user = FirebaseUser(accountUid(credential))
                currentUser = user
                listeners.forEach { it.onAuthStateChanged(this) }
                source.setResult(AuthResult())
            } catch (e: FirebaseAuthException) {
                source.setException(e)
            }
        }
        return source.task
    }

    fun signOut() {
        if (currentUser == null) return
        currentUser = null
        onMain { listeners.forEach { it.onAuthStateChanged(this) } }
    }

    private fun accountUid(credential: AuthCredential): String {
        val account = when (credential) {
            is PhoneAuthCredential -> {
                val phone = PhoneAuthProvider.sentCodes[credential.secret]
                    ?: throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                        "The verification ID used to create the phone auth credential is invalid.")
                if (credential.smsCode != PhoneAuthProvider.TEST_CODE)
                    throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                        "The sms verification code used to create the phone auth credential is invalid.")
                "phone:$phone"
            }
            else -> if (credential.secret.isBlank())
                throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired.")
            else "${credential.provider}:${credential.secret}"
        }
        return UUID.nameUUIDFromBytes(account.toByteArray()).toString().replace("-", "")
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance

        internal fun onMain(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}

class FirebaseUser internal constructor(val uid: String) {
    /** The stand-in's accounts stay enabled, so a refresh always succeeds. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val source = TaskCompletionSource<GetTokenResult>()
        FirebaseAuth.onMain { source.setResult(GetTokenResult()) }
        return source.task
    }
}

class AuthResult internal constructor()

/**
 * Holds no token, unlike Firebase's GetTokenResult, whose getToken() gives the ID token string.
 */
class GetTokenResult internal constructor()

open class FirebaseAuthException(val errorCode: String, message: String) :
    com.google.firebase.FirebaseException(message)

class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)
