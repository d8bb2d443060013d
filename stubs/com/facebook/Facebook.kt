// Stands in for the Facebook Android SDK core (com.facebook.android:facebook-core), which can't reach its
// server here. The access token is that of the last stand-in login (see login/LoginManager); the Graph API's
// "me" request answers an empty profile, as the stand-in holds no profiles. Answers come on the main looper.
package com.facebook

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class AccessToken(val token: String) {
    companion object {
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken() = current

        @JvmStatic
        fun setCurrentAccessToken(accessToken: AccessToken?) {
            current = accessToken
        }
    }
}

class FacebookException(message: String?) : RuntimeException(message)

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT?)
    fun onCancel()
    fun onError(error: FacebookException?)
}

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}

/** Hands an activity result to the callback registered for its request code. */
internal class CallbackManagerImpl : CallbackManager {
    private val callbacks = ConcurrentHashMap<Int, () -> Unit>()

    fun register(requestCode: Int, callback: () -> Unit) {
        callbacks[requestCode] = callback
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = callbacks[requestCode] ?: return false
        callback()
        return true
    }
}

class FacebookRequestError internal constructor()

class GraphResponse internal constructor(val error: FacebookRequestError?)

class GraphRequest private constructor(private val accessToken: AccessToken?, private val callback: GraphJSONObjectCallback) {
    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject?, response: GraphResponse?)
    }

    /**
     * These parameters are never sent here. The real request passes them, such as the fields asked
     * for, to the Graph API.
     */
    var parameters = Bundle()

    fun executeAsync() {
        Handler(Looper.getMainLooper()).post {
            if (accessToken == null) callback.onCompleted(null, GraphResponse(FacebookRequestError()))
            else callback.onCompleted(JSONObject(), GraphResponse(null))
        }
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback) = GraphRequest(accessToken, callback)
    }
}
