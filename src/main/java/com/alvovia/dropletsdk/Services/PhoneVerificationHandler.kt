/*
 * Single callback for phone verification results, each part nullable; @Keep stops code shrinking
 * from removing it.
 */
package com.alvovia.dropletsdk.Services

import androidx.annotation.Keep

import com.google.firebase.auth.PhoneAuthCredential

@Keep
interface PhoneVerificationHandler {
    fun receivedPhoneVerificationResult(
            credential: PhoneAuthCredential?,
            verificationId: String?,
            error: Error?)
}
