// Stands in for Firebase Authentication's credentials (com.google.firebase:firebase-auth, not served).
// Phone: verifyPhoneNumber checks the number's form (E.164 after dropping spaces, dashes and brackets) and
// "sends" a code: onCodeSent gets a new verification id. The code that verifies is `TEST_CODE` (the stand-in
// sends no SMS). No automatic verification and no timeout happen here.
package com.google.firebase.auth

import com.google.firebase.FirebaseException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** [secret] is the Facebook access token, or for a phone credential its verification id. */
open class AuthCredential internal constructor(val provider: String, internal val secret: String)

class PhoneAuthCredential internal constructor(verificationId: String, val smsCode: String) :
    AuthCredential("phone", verificationId)

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String) = AuthCredential("facebook.com", accessToken)
}

class PhoneAuthProvider private constructor() {
    abstract class OnVerificationStateChangedCallbacks {
        open fun onCodeSent(verificationId: String?, token: ForceResendingToken?) {}
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential?)
        abstract fun onVerificationFailed(exception: FirebaseException?)
    }

    class ForceResendingToken internal constructor()

    fun verifyPhoneNumber(phoneNumber: String, timeout: Long, unit: TimeUnit, executor: Executor,
                          callbacks: OnVerificationStateChangedCallbacks) {
        val phone = phoneNumber.replace(Regex("[\\s\\-()]"), "")
        FirebaseAuth.onMain {
            if (!phone.matches(Regex("\\+[1-9][0-9]{6,14}"))) {
                executor.execute {
                    callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
                        "The format of the phone number provided is incorrect."))
                }
            } else {
                val verificationId = UUID.randomUUID().toString()
                sentCodes[verificationId] = phone
                executor.execute { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
            }
        }
    }

    companion object {
        private val instance = PhoneAuthProvider()
        /** The code every "sent" SMS carries. */
        internal const val TEST_CODE = "123456"
        /** Verification id -> phone number it was sent to. */
        internal val sentCodes = ConcurrentHashMap<String, String>()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}
