/*
 * Maps an authentication failure to a short message for the user.
 */
package com.elvevio.Utils

import com.google.firebase.FirebaseNetworkException

object AuthErrorMessages {

    fun messageFor(e: Throwable?): String {
        var message = "An unknown error occurred"

        if (e == null) {
            return message
        }

        // Rethrowing lets the catch clauses dispatch on the exception type. Unlisted error codes
        // and other exceptions keep the generic message. An expired session instead shows the
        // exception's own localized message.
        try {
            throw e
        } catch (e: FirebaseNetworkException) {
            message = "Network error."
        } catch (e: com.google.firebase.auth.FirebaseAuthInvalidCredentialsException) {
            when (e.errorCode) {
                "ERROR_INVALID_PHONE_NUMBER" -> message = "Invalid phone number"
                "ERROR_INVALID_VERIFICATION_CODE" -> message = "Invalid verification code"
                "ERROR_SESSION_EXPIRED" -> message = e.localizedMessage
            }
        } catch (e: com.google.firebase.auth.FirebaseAuthInvalidUserException) {
            when (e.errorCode) {
                "ERROR_USER_DISABLED" -> message = "You account has been suspended"
            }
        } catch (e: Exception) {

        }
        return message

    }
}
