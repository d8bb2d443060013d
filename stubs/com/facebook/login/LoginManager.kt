// Stands in for the Facebook login SDK (com.facebook.android:facebook-login), which can't reach its server here.
// Its login dialog signs in at once and hands the result to the fragment's onActivityResult on the main looper, as
// the real dialog activity does; the fragment's CallbackManager then makes one fixed test token the current access
// token and hands it to the registered FacebookCallback.
package com.facebook.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback

class LoginResult internal constructor(val accessToken: AccessToken)

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        // Only logInWithReadPermissions below answers this request code, and always as a successful login.
        (callbackManager as CallbackManagerImpl).register(REQUEST_CODE) {
            val accessToken = AccessToken(TEST_TOKEN)
            AccessToken.setCurrentAccessToken(accessToken)
            callback.onSuccess(LoginResult(accessToken))
        }
    }

    /**
     * The permissions are ignored and no login screen appears, unlike the real SDK, which opens
     * its login activity.
     */
    fun logInWithReadPermissions(fragment: Fragment, permissions: Collection<String>) {
        Handler(Looper.getMainLooper()).post {
            fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null)
        }
    }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    companion object {
        private const val REQUEST_CODE = 64206
        private const val TEST_TOKEN = "facebook-test-token"
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
