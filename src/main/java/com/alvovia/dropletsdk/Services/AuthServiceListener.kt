/*
 * Callbacks a client implements to hear about login, logout, sign-in results and current-user
 * loading.
 */
package com.alvovia.dropletsdk.Services

import androidx.annotation.Keep
import com.google.firebase.auth.AuthResult

@Keep
interface AuthServiceListener {

    fun didLogin()

    fun didLogoutWithError(error:Error?)

    fun didSignInWithAuthResult(authResult: AuthResult)

    fun loadedCurrentUser()
    fun loggedInLoadingUser()

}
