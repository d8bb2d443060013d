// Stands in for Firebase Functions (callable functions), which is not served, and for the backend's callables that
// answer it. A call runs its callable on the main looper for the signed-in caller, as the server would for the
// caller's ID token, and completes the task with the callable's result or its error.
package com.google.firebase.functions

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ServerFunctions

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()
        fun getInstance() = instance

        /** The backend's callables by name: (caller uid, data) -> result data. */
        private val callables = mapOf<String, (String, Any?) -> Any?>(
            // Opens (or finds) the chat of the caller with "opponentID" and answers its id as "chatID".
            "createChat" to { uid, data ->
                val opponent = (data as? Map<*, *>)?.get("opponentID") as? String
                    ?: throw FirebaseFunctionsException("opponentID is required")
                mapOf("chatID" to (ServerFunctions.chatBetween(uid, opponent) ?: ServerFunctions.createChat(uid, opponent)))
            }
        )
    }

    class HttpsCallableReference internal constructor(private val name: String) {
        fun call(data: Any?): Task<HttpsCallableResult> {
            val source = TaskCompletionSource<HttpsCallableResult>()
            Handler(Looper.getMainLooper()).post {
                try {
                    val callable = callables[name] ?: throw FirebaseFunctionsException("No function $name")
                    val uid = FirebaseAuth.getInstance().currentUser?.uid
                        ?: throw FirebaseFunctionsException("Sign in to call $name")
                    source.setResult(HttpsCallableResult(callable(uid, data)))
                } catch (e: FirebaseFunctionsException) {
                    source.setException(e)
                }
            }
            return source.task
        }
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

/**
 * Holds only a message, unlike Firebase's, which also carries an error code and details.
 */
class FirebaseFunctionsException(message: String) : Exception(message)
