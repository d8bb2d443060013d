// Stands in for the Facebook login SDK (com.facebook.android:facebook-login), which can't reach its server here.
// Its login dialog signs in at once as the account of one fixed test token and hands the result to the fragment's
// onActivityResult on the main looper, as the real dialog activity does; the fragment's CallbackManager then calls
// the registered FacebookCallback.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import java.util.UUID

class LoginResult internal constructor(val accessToken: AccessToken)

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        (callbackManager as CallbackManagerImpl).register(REQUEST_CODE) { resultCode, data ->
            val token = data?.getStringExtra(EXTRA_TOKEN)
            if (resultCode == Activity.RESULT_OK && token != null) {
                val userId = UUID.nameUUIDFromBytes(token.toByteArray()).mostSignificantBits.toULong().toString()
                val accessToken = AccessToken(token, userId)
                AccessToken.setCurrentAccessToken(accessToken)
                callback.onSuccess(LoginResult(accessToken))
            } else callback.onCancel()
        }
    }

    fun logInWithReadPermissions(fragment: Fragment, permissions: Collection<String>) {
        Handler(Looper.getMainLooper()).post {
            fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, Intent().putExtra(EXTRA_TOKEN, TEST_TOKEN))
        }
    }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    companion object {
        private const val REQUEST_CODE = 64206
        private const val EXTRA_TOKEN = "access_token"
        private const val TEST_TOKEN = "facebook-test-token"
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
